/* Stand-in for the host workbench's base of the input filters of analyses on mainframe projects. */
package com.ez.mainframe.filters;

import com.ez.workspace.analysis.EZInputFilter;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.Map;
import java.util.Objects;

public abstract class MultipleMainframeProjectFilter implements EZInputFilter {
    /** Project properties, by name, that the inputs' projects must have; null when nothing is required. */
    protected Map<String, Object> parameters;

    /** Whether the project has every property the parameters ask for. */
    protected boolean checkProjectParameters(EZSourceProjectIDSg project) {
        if (project == null) {
            return false;
        }
        Map<String, Object> info = project.getProjectInfo().getInfo();
        for (Map.Entry<String, Object> p : parameters.entrySet()) {
            if (info == null || !Objects.equals(info.get(p.getKey()), p.getValue())) {
                return false;
            }
        }
        return true;
    }
}
