/*
 * Runs the annotation-finding analysis by opening the analysis browser view and launching this
 * analysis type in it, with no background job. Local verification goes straight to
 * continueAnalysisForLocal. That method builds a context whose data is rebuilt on each getData
 * call from the analysis context values: a project list derived from the input list, the raw input
 * list and, when present, the projects value. The launch runs synchronously on the display thread
 * because it works with workbench views. IDs hold a single analysis segment, and the scope is
 * reported as not shared.
 */
package com.ez.ann.analysis.view;

import com.ez.analysisbrowser.actions.AbstractActionContext;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.views.AbstractScrollableItemsView;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.utils.Utils;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.segments.AnalysisIDSegment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents the EZ enterprise analysis for finding EZ annotations.
 */
public class FindEZAnnotationAnalysis extends AbstractAnalysis {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\u00a9 Copyright Example Vendor Inc. 2003, 2018.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";

  private static final Logger L = LoggerFactory.getLogger(FindEZAnnotationAnalysis.class);
  
    /**
     * Package-visible id shared with FindAnnDescriptor, which reports it both as its own id and as
     * its state's id.
     */
    final static String ANALYSIS_ID = "com.ez.analysis.findannotations";
    
    protected void continueAnalysisForLocal() {
    	// getData builds a new map on each call, so both null checks below always pass and the
    	// entries are recomputed from the analysis context; changes made to a returned map do not
    	// carry over to the next call.
    	IActionContext state = new AbstractActionContext() {
    		@Override
    		public Map<String, Object> getData() {
    		  Map<String, Object> data = new HashMap<>();
    		  List<ProjectInfo> inputProjects = (List<ProjectInfo>) data.get("PROJECT_LIST");
    		  if (inputProjects == null) {
    		    List<EZObjectType> objTypes = getContextListValue("input_list");
    		    inputProjects = Utils.computeInputProjectList(objTypes);
    		    data.put("PROJECT_LIST", inputProjects);
    		  }
    			Collection<EZObjectType> inpts = (Collection<EZObjectType>)data.get("ANALYSIS_TYPE_INPUTS");
    			if (inpts == null) {
  		      List<EZObjectType> objTypes = getContextListValue("input_list");
    				data.put("ANALYSIS_TYPE_INPUTS", objTypes);
    			}
    			// The projects entry is added only when the analysis context holds a non-null
    			// value for it.
    			if(getContextValue("projects") != null){
    			  data.put("projects",getContextValue("projects"));    			
    		}

    			return data;
    		}
    		
    		
    		@Override
    		public String getId() {
    			return getAnalysisId();
    		}
    		
    	};
    	
    	// syncExec blocks the calling thread until the view has been shown and the analysis
    	// launched on the UI thread.
    	Display.getDefault().syncExec(new Runnable(){
    		public void run() {
    			String id = getAnalysisId();
    			try {
    				IWorkbench workbench = PlatformUI.getWorkbench();
    				IWorkbenchWindow window = workbench.getWorkbenchWindows()[0];
    				// showView opens or activates the browser view by its id; the result is cast
    				// so that the state built above can be launched into it.
    				AbstractScrollableItemsView analysisBrowserViewPart = (AbstractScrollableItemsView) window.getActivePage().showView(
    						"com.ez.analysisbrowser.views.AnalysisBrowserView");
    				analysisBrowserViewPart.launch(getType(), state);
    			} catch(PartInitException e) {
    		        L.error("while activating view: " + id, e);
    		    }
    		}
    	});
    }
    
    @Override
	protected String getAnalysisId() {
		return ANALYSIS_ID;
	}
    
    /**
  	  * Return the AnalysisType constant for this analysis
  	  * @return AnalysisType constant for this analysis
  	  */
  	protected AnalysisType getAnalysisType() {
    	return AnalysisType.FIND_EZANNOTATION;
    }



	/**
	  * No background job is used for this analysis
	  * @param id EZEntityID for this analysis
	  * @return null
	  */
	protected AbstractAnalysisJob getJob(EZEntityID id) {
		return null;
	}

	/**
	  * Create an EZEntityID for this analysis
	  * @return ID for this analysis
	  */
	protected EZEntityID makeID() {
		// The ID consists of one segment built from this analysis.
		EZEntityID id = new EZEntityID();
		AnalysisIDSegment sg = new AnalysisIDSegment(this);
		id.addSegment(sg);
		return id;
	}
	public boolean scopeIsShared() {
	    return false;
	}
	
	/**
	 * Local verification simply continues to the launch.
	 */
	protected void verifyLicenseForLocal() { continueAnalysisForLocal();}
}
