/* Stand-in for the host workbench's analysis browser side that result viewers talk to. */
package com.ez.analysisbrowser.views;

import com.ez.analysisbrowser.actions.IAction;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.actions.IActionDescriptor;
import com.ez.analysisbrowser.actions.IActionManager;
import com.ez.analysisbrowser.util.ActionUtils;
import com.ez.workspace.analysis.EZAnalysisType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageRegistry;

public class BrowserManager implements IActionManager {
    private final ImageRegistry imageRegistry;
    private final String viewSecondaryId;
    private final Consumer<IActionContext> contextListener;
    private IActionContext currentContext;

    /**
     * @param contextListener
     *            told of each current context handed on
     */
    public BrowserManager(ImageRegistry imageRegistry, String viewSecondaryId, Consumer<IActionContext> contextListener) {
        this.imageRegistry = imageRegistry;
        this.viewSecondaryId = viewSecondaryId;
        this.contextListener = contextListener;
    }

    /** The image registry that the viewers of one browser view share. */
    public ImageRegistry getImageRegistry() {
        return imageRegistry;
    }

    public String getViewSecondaryId() {
        return viewSecondaryId;
    }

    @Override
    public void setCurrentContext(IActionContext context) {
        currentContext = context;
        contextListener.accept(context);
    }

    public IActionContext getCurrentContext() {
        return currentContext;
    }

    /**
     * The analysis types that can run on the current context: those whose action can handle it,
     * or, for an analysis without a browser action, whose input filter accepts its inputs.
     */
    public List<EZAnalysisType> getOfferedAnalyses(List<EZAnalysisType> types) {
        List<EZAnalysisType> offered = new ArrayList<>();
        for (EZAnalysisType type : types) {
            IActionDescriptor descriptor = Adapters.adapt(type.createAnalysis(), IActionDescriptor.class);
            IAction action = descriptor != null ? descriptor.getAction() : null;
            if (action != null ? action.canHandle(currentContext)
                    : ActionUtils.canHandle(type, type.getInputFilterInstance(), currentContext)) {
                offered.add(type);
            }
        }
        return offered;
    }
}
