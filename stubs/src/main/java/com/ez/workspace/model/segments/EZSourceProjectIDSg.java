/* Stand-in for the host workbench's entity-ID segment of a project. */
package com.ez.workspace.model.segments;

import com.ez.internal.id.IDSegment;
import com.ez.mainframe.model.ProjectInfo;

public class EZSourceProjectIDSg extends IDSegment {
    private final ProjectInfo projectInfo;

    public EZSourceProjectIDSg(ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    @Override
    protected Object[] key() {
        return new Object[] { projectInfo.getName() };
    }
}
