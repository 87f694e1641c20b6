/* Stand-in for the host workbench's entity-ID segment of a JCL job. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

import java.util.Date;

public class EZSourceJobIDSg extends IDSegment {
    private final String jobName;
    private final Integer jobId;
    private final int type;
    private final String memberName;
    private Date deletedTimestamp;

    public EZSourceJobIDSg(String jobName, Integer jobId, int type, String memberName) {
        this.jobName = jobName;
        this.jobId = jobId;
        this.type = type;
        this.memberName = memberName;
    }

    public String getJobName() {
        return jobName;
    }

    public Integer getJobId() {
        return jobId;
    }

    /** Marks the job deleted at the given time. */
    public void setDeletedTimestamp(Date deletedTimestamp) {
        this.deletedTimestamp = deletedTimestamp;
    }

    public boolean isDeleted() {
        return deletedTimestamp != null;
    }

    @Override
    protected Object[] key() {
        return new Object[] { jobName, jobId, type, memberName };
    }
}
