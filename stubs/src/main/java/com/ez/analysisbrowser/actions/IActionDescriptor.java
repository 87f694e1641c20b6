/* Stand-in for the host workbench's analysis browser API: what an analysis adapts to for the browser. */
package com.ez.analysisbrowser.actions;

import com.ez.workspace.analysis.EZAnalysisType;

public interface IActionDescriptor {
    String getId();

    String getName();

    EZAnalysisType getAnalysisType();

    IAction getAction();

    IResultViewer getResultViewer();

    boolean isEmbedded();

    IActionContext getState();

    void setState(IActionContext context);

    void nameHint(String hint);
}
