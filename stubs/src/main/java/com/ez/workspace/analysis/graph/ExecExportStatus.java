/* Stand-in for the host workbench's report of a finished export, run on the UI thread. */
package com.ez.workspace.analysis.graph;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ExecExportStatus implements Runnable {
    public boolean exportStatus;
    public String exportFile;

    @Override
    public void run() {
        if (exportStatus) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Export", "Exported to " + exportFile);
        } else {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Export", "Export to " + exportFile + " failed");
        }
    }
}
