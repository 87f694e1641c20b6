/*
 * Stand-in for the host workbench's analysis browser view: one tab per launched analysis, a bar
 * offering the analyses that can run on the context a tab hands on, and tabs re-created with
 * their saved states when the view is opened again.
 */
package com.ez.analysisbrowser.views;

import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.actions.IActionDescriptor;
import com.ez.workspace.analysis.EZAnalysisType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class AnalysisBrowserView extends AbstractScrollableItemsView {
    public static final String ID = "com.ez.analysisbrowser.views.AnalysisBrowserView";

    /** The states of the open tabs, kept for re-creating them. */
    private static final List<IActionContext> SAVED_STATES = new ArrayList<>();

    private CTabFolder folder;
    private Composite offers;
    private ImageRegistry images;
    private BrowserManager manager;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout());
        offers = new Composite(parent, SWT.NONE);
        offers.setLayout(new RowLayout());
        offers.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        folder = new CTabFolder(parent, SWT.BORDER);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        folder.addCTabFolder2Listener(new CTabFolder2Adapter() {
            @Override
            public void close(CTabFolderEvent event) {
                SAVED_STATES.remove(((IActionDescriptor) event.item.getData()).getState());
            }
        });
        images = new ImageRegistry(parent.getDisplay());
        manager = new BrowserManager(images, getViewSite().getSecondaryId(), context -> showOffers());
        showOffers();
        for (IActionContext state : new ArrayList<>(SAVED_STATES)) {
            SAVED_STATES.remove(state);
            state.getData().put(IActionContext.RESTORED_KEY, Boolean.TRUE);
            for (EZAnalysisType type : EZAnalysisType.getRegistered()) {
                if (type.getId().equals(state.getId())) {
                    launch(type, state);
                }
            }
        }
    }

    @Override
    public void launch(EZAnalysisType type, IActionContext state) {
        IActionDescriptor descriptor = Adapters.adapt(type.createAnalysis(), IActionDescriptor.class);
        descriptor.getAction().setInputContext(state);
        descriptor.getAction().execute(new NullProgressMonitor());
        if (descriptor.isEmbedded()) {
            CTabItem item = new CTabItem(folder, SWT.CLOSE);
            item.setText(descriptor.getName());
            item.setData(descriptor);
            item.setControl(descriptor.getResultViewer().create(folder, descriptor.getAction(), manager));
            folder.setSelection(item);
        }
        SAVED_STATES.add(descriptor.getState());
    }

    private void showOffers() {
        for (Control c : offers.getChildren()) {
            c.dispose();
        }
        IActionContext context = manager.getCurrentContext();
        List<EZAnalysisType> offered = manager.getOfferedAnalyses(EZAnalysisType.getRegistered());
        new Label(offers, SWT.NONE).setText(offered.isEmpty() ? "Select a resource and a project to run an analysis on it"
                : "Run on the selected resource:");
        for (EZAnalysisType type : offered) {
            Button b = new Button(offers, SWT.PUSH);
            b.setText(type.getName());
            b.addListener(SWT.Selection, e -> type.run((List<?>) context.getData().get("ANALYSIS_TYPE_INPUTS"),
                    (List<?>) context.getData().get("projects")));
        }
        offers.getParent().layout(true, true);
    }

    @Override
    public void setFocus() {
        folder.setFocus();
    }

    @Override
    public void dispose() {
        images.dispose();
        super.dispose();
    }
}
