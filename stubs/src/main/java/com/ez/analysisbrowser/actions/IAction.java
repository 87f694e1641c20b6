/* Stand-in for the host workbench's analysis browser API: an action the browser runs. */
package com.ez.analysisbrowser.actions;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IAction {
    boolean canHandle(IActionContext context);

    void setInputContext(IActionContext context);

    IActionContext getOutputContext();

    void execute(IProgressMonitor monitor);
}
