/*
 * Turns analysis inputs into the AnnResource values under which annotations are stored and looked
 * up, for example by haveAnnotations. An input needs a project segment; its other identity
 * segments are then tried in a fixed order, and the first that fits sets the type code, type name,
 * name, database id and qualifier. Most resources take one of the label constants as their type
 * name.
 */
package com.ez.ann.db;

import com.ez.ann.model.AnnResource;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.data.utils.Utils;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceIMSDBSegmentIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceSQLFieldTableIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Identifies the annotation resources of analysis inputs.
 */
public class ResourceIdentificator {
    public static final String RESOURCETYPE_PROGRAM = "Program";
    public static final String RESOURCETYPE_JCL_JOB = "JCL Job";
    public static final String RESOURCETYPE_SQLTABLE = "SQL Table";
    public static final String RESOURCETYPE_SQLFIELDTABLE = "SQL Column";
    public static final String RESOURCETYPE_CICSMAP = "CICS Map";
    public static final String RESOURCETYPE_IMSTRAN = "IMS Transaction";
    public static final String RESOURCETYPE_IMSDBSEG = "IMS DB Segment";
    public static final String RESOURCETYPE_IMSMSG = "IMS Message";
    public static final String RESOURCETYPE_FILE = "File";
    public static final String RESOURCETYPE_GROUP_OTHER = "Other";

    private ResourceIdentificator() {
    }

    /**
     * Returns the resources of the inputs, in input order; inputs that are not in a project or are
     * of no annotated type are left out.
     */
    public static Set<AnnResource> getAnnResources(Collection<EZObjectType> inputs) {
        // A LinkedHashSet keeps input order and keeps one copy of inputs that give equal
        // resources.
        Set<AnnResource> resources = new LinkedHashSet<AnnResource>();
        for (EZObjectType input : inputs) {
            AnnResource r = getAnnResource(input);
            if (r != null) {
                resources.add(r);
            }
        }
        return resources;
    }

    private static AnnResource getAnnResource(EZObjectType input) {
        EZEntityID id = input.getEntID();
        EZSourceProjectIDSg prjSg = (EZSourceProjectIDSg) id.getSegment(EZSourceProjectIDSg.class);
        // Without a project segment the input has no project to store, so it yields no resource.
        if (prjSg == null) {
            return null;
        }
        String project = prjSg.getProjectInfo().getName();
        EZSourceProgramIDSg prgSg = (EZSourceProgramIDSg) id.getSegment(EZSourceProgramIDSg.class);
        EZSourceJobIDSg jobSg = (EZSourceJobIDSg) id.getSegment(EZSourceJobIDSg.class);
        EZSourceTransactionIDSg trSg = (EZSourceTransactionIDSg) id.getSegment(EZSourceTransactionIDSg.class);
        EZSourceScreenIDSg scrSg = (EZSourceScreenIDSg) id.getSegment(EZSourceScreenIDSg.class);
        EZSourceSQLTableIDSg tSg = (EZSourceSQLTableIDSg) id.getSegment(EZSourceSQLTableIDSg.class);
        EZSourceSQLFieldTableIDSg fSg = (EZSourceSQLFieldTableIDSg) id.getSegment(EZSourceSQLFieldTableIDSg.class);
        EZSourceIMSDBSegmentIDSg sSg = (EZSourceIMSDBSegmentIDSg) id.getSegment(EZSourceIMSDBSegmentIDSg.class);
        EZSourceDatasetIDSg dSg = (EZSourceDatasetIDSg) id.getSegment(EZSourceDatasetIDSg.class);
        // The branches run in order and the first that fits wins; program and job also require the
        // input's own class, the other kinds depend only on their segment.
        AnnResource r = null;
        if (input instanceof EZSourceProgram && prgSg != null) {
            // A program's type name comes from its type id rather than a label constant, and the
            // type id is kept for the PRG_TYPE search.
            r = new AnnResource(project, "5", Utils.getPrgType(prgSg.getTypeId().toString()), prgSg.getProgramName(), prgSg.getId());
            r.setPrgType(prgSg.getTypeId());
            // An empty path tells that the source is missing, as FindAnnViewer.buildObjectType reads it.
            Boolean occur = (Boolean) input.getProperty("program occur");
            String path = (String) input.getProperty("program_path");
            // The program_path property wins; otherwise the path is empty when the occur flag (the
            // input's property, else the segment's) is FALSE, and null when it is TRUE or unknown.
            r.setPrgPath(path != null ? path : Boolean.FALSE.equals(occur != null ? occur : prgSg.getOccur()) ? "" : null);
            r.setAncestorName(prgSg.getAncestorName());
        }
        else if (input instanceof EZJobInputType && jobSg != null) {
            // The input's name is preferred over the job name in the segment.
            String name = input.getName() != null ? input.getName() : jobSg.getJobName();
            r = new AnnResource(project, "22", RESOURCETYPE_JCL_JOB, name, jobSg.getJobId());
        }
        else if (trSg != null) {
            // Transactions and, below, maps are stored without a database id, so their RID rests
            // on type, qualifier and name.
            r = new AnnResource(project, "20", RESOURCETYPE_IMSTRAN, trSg.getName(), null);
        }
        else if (scrSg != null) {
            r = new AnnResource(project, "6", RESOURCETYPE_CICSMAP, scrSg.getScreenName(), null);
            r.setQualifierName(scrSg.getMapSet());
        }
        else if (tSg != null) {
            // The table's id is read from the input's SqlTableId property, not from the segment.
            r = new AnnResource(project, "1", RESOURCETYPE_SQLTABLE, tSg.getTableName(), (Integer) input.getProperty("SqlTableId"));
        }
        else if (fSg != null) {
            r = new AnnResource(project, "187", RESOURCETYPE_SQLFIELDTABLE, fSg.getFieldName(), fSg.getFieldId());
            // The qualifier makes the RID read table.column, so same-named columns of different
            // tables stay apart.
            r.setQualifierName(fSg.getTableName());
        }
        else if (sSg != null) {
            r = new AnnResource(project, "209", RESOURCETYPE_IMSDBSEG, sSg.getSegmentName(), sSg.getSegmentID());
            // An IMS segment is qualified by its DBD name.
            r.setQualifierName(sSg.getDbdName());
        }
        else if (dSg != null) {
            r = new AnnResource(project, "9", RESOURCETYPE_FILE, dSg.getName(), dSg.getId());
            // A file is qualified by the library read from the input.
            r.setQualifierName(EZSourceDataset.getLIBProperty(input));
        }
        // Stays null for inputs that match no branch, which getAnnResources drops.
        return r;
    }
}
