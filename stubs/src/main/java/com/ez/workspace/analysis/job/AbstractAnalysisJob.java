/* Stand-in for the host workbench's base of the background jobs of analyses. */
package com.ez.workspace.analysis.job;

import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractAnalysisJob extends Job {
    protected AbstractAnalysisJob(String name) {
        super(name);
    }
}
