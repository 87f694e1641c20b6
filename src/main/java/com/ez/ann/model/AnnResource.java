package com.ez.ann.model;

import java.util.Objects;

/**
 * A resource of a project that an annotation is attached to. Resources are equal when all their
 * values are; the RID is the same for the same resource in different projects.
 */
public class AnnResource {
    private final String projectInfo;
    private final String resourceType;
    private final String resourceTypeName;
    private final String name;
    private final Integer dbId;
    private Integer prgType;
    private String prgPath;
    private String ancestorName;
    private String qualifierName;

    /**
     * @param projectInfo the name of the resource's project
     * @param resourceType the type code, e.g. "5" for a program, "22" for a JCL job
     * @param resourceTypeName the type's label
     * @param name the resource's name
     * @param dbId the resource's id in its project, may be <code>null</code>
     */
    public AnnResource(String projectInfo, String resourceType, String resourceTypeName, String name, Integer dbId) {
        this.projectInfo = projectInfo;
        this.resourceType = resourceType;
        this.resourceTypeName = resourceTypeName;
        this.name = name;
        this.dbId = dbId;
    }

    /**
     * @return the name of the resource's project
     */
    public String getProjectInfo() {
        return projectInfo;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public String getName() {
        return name;
    }

    public Integer getDbId() {
        return dbId;
    }

    /**
     * @return the program type id of a program; <code>null</code> for other resources.
     */
    public Integer getPrgType() {
        return prgType;
    }

    public void setPrgType(Integer prgType) {
        this.prgType = prgType;
    }

    /**
     * @return the path of a program's source: empty when the source is missing, <code>null</code>
     *         when not known.
     */
    public String getPrgPath() {
        return prgPath;
    }

    public void setPrgPath(String prgPath) {
        this.prgPath = prgPath;
    }

    public String getAncestorName() {
        return ancestorName;
    }

    public void setAncestorName(String ancestorName) {
        this.ancestorName = ancestorName;
    }

    /**
     * @return the name that qualifies the resource's name: the table of a column, the map set of a
     *         map, the database of an IMS segment, the library of a file.
     */
    public String getQualifierName() {
        return qualifierName;
    }

    public void setQualifierName(String qualifierName) {
        this.qualifierName = qualifierName;
    }

    /**
     * @return the resource id, the same for the same resource in different projects.
     */
    public String getRID() {
        return resourceType + ":" + (qualifierName != null ? qualifierName + "." : "") + name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnnResource)) {
            return false;
        }
        AnnResource r = (AnnResource) o;
        return Objects.equals(projectInfo, r.projectInfo) && Objects.equals(resourceType, r.resourceType)
                && Objects.equals(resourceTypeName, r.resourceTypeName) && Objects.equals(name, r.name)
                && Objects.equals(dbId, r.dbId) && Objects.equals(prgType, r.prgType) && Objects.equals(prgPath, r.prgPath)
                && Objects.equals(ancestorName, r.ancestorName) && Objects.equals(qualifierName, r.qualifierName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectInfo, resourceType, name, dbId, qualifierName);
    }

    @Override
    public String toString() {
        return resourceTypeName + " " + (qualifierName != null ? qualifierName + "." : "") + name + " (" + projectInfo + ")";
    }
}
