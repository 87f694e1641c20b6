/* Stand-in for the host workbench's DPI helper. */
package com.ez.common.ui.swt;

import org.eclipse.swt.widgets.Display;

public final class DpiScaler {
    private DpiScaler() {
    }

    /** Scales a size given for 96 DPI to the display's DPI. */
    public static int getScaledSize(int size) {
        return size * Display.getDefault().getDPI().x / 96;
    }
}
