/* Stand-in for the host workbench's entity-ID segment of a job as the scheduler knows it. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;

public class EZSourceAAUTOJobIDSg extends IDSegment {
    private final String jobName;
    private final String schedulerName;

    public EZSourceAAUTOJobIDSg(String jobName, String schedulerName) {
        this.jobName = jobName;
        this.schedulerName = schedulerName;
    }

    @Override
    protected Object[] key() {
        return new Object[] { jobName, schedulerName };
    }
}
