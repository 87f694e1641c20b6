/*
 * Prepares the state of the annotation-finding analysis's descriptor before that analysis runs.
 * The constructor takes the analysis type and its input filter from the descriptor, and canHandle
 * checks a context against both. setInputContext stores the context that getOutputContext returns
 * unchanged. execute either makes a restored context the descriptor's state, or copies the context
 * data into the descriptor's existing state, first computing the project list from the analysis
 * inputs when the context lacks one.
 */
package com.ez.ann.analysis.view;

import com.ez.analysisbrowser.actions.IAction;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.util.ActionUtils;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.mainframe.gui.utils.Utils;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.EZInputFilter;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class FindAnnAction implements IAction {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\u00a9 Copyright Example Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";
	
	private FindAnnDescriptor descriptor;
	private EZAnalysisType analysisType;
	private EZInputFilter filter;
	private IActionContext context;

	/**
	 * The descriptor must already return its analysis type here; FindAnnDescriptor builds this
	 * action only after its super constructor has received the type.
	 */
	public FindAnnAction(FindAnnDescriptor findAnnDescriptor) {
		descriptor = findAnnDescriptor;
		analysisType = descriptor.getAnalysisType();
		filter = analysisType.getInputFilterInstance();
	}
	
  /**
   * Simple delegation to method with the same name from {@link ActionUtils} class.
   */
  @Override
	public boolean canHandle(IActionContext context) {
		return ActionUtils.canHandle(analysisType, filter, context);
	}

	@Override
  public void setInputContext(IActionContext context) {
		this.context = context;
	}

	@Override
  public IActionContext getOutputContext() {
		return context;
	}

	@Override
  public void execute(IProgressMonitor pmonitor) {
		boolean hasStateToRestore = false;
		Map<String, Object> ctxdata = context != null ? context.getData() : null;
		if (context != null) {
			if (ctxdata != null) {
				// For a restored context, the inputs entry is removed from the context data before
				// that context replaces the descriptor state.
				Boolean doRestore = (Boolean) ctxdata.get("IActionContext.restored.key");
				if (doRestore != null && doRestore) {
					ctxdata.remove("ANALYSIS_TYPE_INPUTS");
					descriptor.setState(context);
					hasStateToRestore = true;
				}
			}
		}
		
		if (hasStateToRestore == false) {
			if (context != null) {
				List<ProjectInfo> inputProjects = (List<ProjectInfo>) ctxdata.get("PROJECT_LIST");
				if (inputProjects == null) {
					// With no project list in the context, one is derived from the analysis inputs
					// and stored in the descriptor state; the putAll below cannot overwrite it,
					// because the context data has no project list entry.
					List<EZObjectType> objTypes = (List<EZObjectType>) ctxdata.get("ANALYSIS_TYPE_INPUTS");
					inputProjects = Utils.computeInputProjectList(objTypes);
					descriptor.getState().getData().put("PROJECT_LIST", inputProjects);
				}
				
				// Copies every context entry into the current descriptor state, replacing any
				// entry already stored under the same key.
				descriptor.getState().getData().putAll(ctxdata);
			}
		}
	}
}
