/* Stand-in for the host workbench's analysis browser helpers. */
package com.ez.analysisbrowser.util;

import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.EZInputFilter;

import java.util.Collection;

public final class ActionUtils {
    private ActionUtils() {
    }

    /** An analysis can run on a context whose analysis inputs its input filter accepts. */
    @SuppressWarnings("rawtypes")
    public static boolean canHandle(EZAnalysisType analysisType, EZInputFilter filter, IActionContext context) {
        Object inputs = context != null ? context.getData().get("ANALYSIS_TYPE_INPUTS") : null;
        return analysisType != null && filter != null && inputs instanceof Collection
                && filter.checkAnalysisAvailability((Collection) inputs);
    }
}
