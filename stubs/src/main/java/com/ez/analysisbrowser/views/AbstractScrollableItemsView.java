/* Stand-in for the host workbench's base of views that list analysis results as items. */
package com.ez.analysisbrowser.views;

import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.workspace.analysis.EZAnalysisType;

import org.eclipse.ui.part.ViewPart;

public abstract class AbstractScrollableItemsView extends ViewPart {
    /** Runs the analysis type's action on the state and shows its results in a new item. */
    public abstract void launch(EZAnalysisType type, IActionContext state);
}
