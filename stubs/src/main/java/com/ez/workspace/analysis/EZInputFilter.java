/* Stand-in for the host workbench's input filter of an analysis: whether its menu item is enabled. */
package com.ez.workspace.analysis;

import java.util.Collection;

public interface EZInputFilter {
    @SuppressWarnings("rawtypes")
    boolean checkAnalysisAvailability(Collection inputs);
}
