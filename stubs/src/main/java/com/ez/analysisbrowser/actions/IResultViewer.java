/* Stand-in for the host workbench's analysis browser API: shows an action's results in a browser tab. */
package com.ez.analysisbrowser.actions;

import org.eclipse.swt.widgets.Composite;

public interface IResultViewer {
    Composite create(Composite parent, IAction action, IActionManager manager);
}
