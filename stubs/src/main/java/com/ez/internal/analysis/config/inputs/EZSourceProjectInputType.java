/* Stand-in for the host workbench's analysis input of a project. */
package com.ez.internal.analysis.config.inputs;

import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

public class EZSourceProjectInputType extends EZObjectType {
    public EZSourceProjectInputType(ProjectInfo project) {
        EZEntityID id = new EZEntityID();
        id.addSegment(new EZSourceProjectIDSg(project));
        setEntID(id);
        setName(project.getName());
        addProperty("PROJECT_INFO", project);
    }
}
