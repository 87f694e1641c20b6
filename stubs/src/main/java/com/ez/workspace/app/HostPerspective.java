/* Stand-in for the host workbench product's perspective: the projects view beside the analysis browser. */
package com.ez.workspace.app;

import com.ez.analysisbrowser.views.AnalysisBrowserView;
import com.ez.mainframe.gui.ProjectsView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {
    public static final String ID = "com.ez.workspace.app.perspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.addView(ProjectsView.ID, IPageLayout.LEFT, 0.3f, layout.getEditorArea());
        layout.addView(AnalysisBrowserView.ID, IPageLayout.RIGHT, 0.3f, ProjectsView.ID);
    }
}
