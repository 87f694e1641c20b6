/* Stand-in for the host workbench's project helpers. */
package com.ez.mainframe.gui.utils;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.ArrayList;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    /** The projects of the inputs, each once, in input order. */
    public static List<ProjectInfo> computeInputProjectList(List<EZObjectType> inputs) {
        List<ProjectInfo> projects = new ArrayList<>();
        if (inputs != null) {
            for (EZObjectType input : inputs) {
                EZSourceProjectIDSg sg = (EZSourceProjectIDSg) input.getEntID().getSegment(EZSourceProjectIDSg.class);
                if (sg != null && !projects.contains(sg.getProjectInfo())) {
                    projects.add(sg.getProjectInfo());
                }
            }
        }
        return projects;
    }

    /** The projects that the analysis type's input filter accepts as inputs. */
    public static List<ProjectInfo> filterProjects(List<ProjectInfo> projects, EZAnalysisType type) {
        List<ProjectInfo> accepted = new ArrayList<>();
        if (projects != null) {
            for (ProjectInfo p : projects) {
                if (type.getInputFilterInstance().checkAnalysisAvailability(List.of(new EZSourceProjectInputType(p)))) {
                    accepted.add(p);
                }
            }
        }
        return accepted;
    }
}
