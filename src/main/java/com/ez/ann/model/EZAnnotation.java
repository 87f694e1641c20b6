package com.ez.ann.model;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * An annotation: a name, a text, a date and keywords, attached to one or more resources.
 */
public class EZAnnotation {
    private Integer dbId;
    private String name;
    private String description;
    private Date date;
    private Set<EZKeyword> keywords = new HashSet<EZKeyword>();
    private Set<AnnResource> resources = new HashSet<AnnResource>();

    /**
     * @return the database id; <code>null</code> until the annotation is saved.
     */
    public Integer getDbId() {
        return dbId;
    }

    public void setDbId(Integer dbId) {
        this.dbId = dbId;
    }

    /**
     * @return the annotation id, which is its database id.
     */
    public Integer getAID() {
        return dbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Set<EZKeyword> getKeywords() {
        return keywords;
    }

    public void setKeywords(Collection<EZKeyword> keywords) {
        this.keywords = new HashSet<EZKeyword>(keywords);
    }

    public Set<AnnResource> getResources() {
        return resources;
    }

    public void setResources(Set<AnnResource> resources) {
        this.resources = resources;
    }
}
