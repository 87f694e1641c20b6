/* Stand-in for the host workbench's error reporting: logs the error and shows it in a dialog on the UI thread. */
package com.ez.internal.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtil {
    private static final Logger L = LoggerFactory.getLogger(LogUtil.class);

    private LogUtil() {
    }

    /**
     * @param wait
     *            whether to wait until the dialog is closed
     */
    public static void displayErrorMessage(Throwable e, String message, Plugin plugin, boolean wait) {
        show(e, message, "Error", plugin, wait);
    }

    public static void displayErrorMessage(Throwable e, String detail, String title, Plugin plugin) {
        show(e, detail, title, plugin, false);
    }

    private static void show(Throwable e, String message, String title, Plugin plugin, boolean wait) {
        L.error(message, e);
        String id = plugin != null ? plugin.getBundle().getSymbolicName() : "com.ez.host";
        IStatus status = new Status(IStatus.ERROR, id, String.valueOf(e), e);
        if (plugin != null) {
            plugin.getLog().log(status);
        }
        Runnable dialog = () -> ErrorDialog.openError(Display.getDefault().getActiveShell(), title, message, status);
        if (wait) {
            Display.getDefault().syncExec(dialog);
        } else {
            Display.getDefault().asyncExec(dialog);
        }
    }
}
