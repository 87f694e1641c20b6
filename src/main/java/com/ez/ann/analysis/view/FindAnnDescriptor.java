/*
 * Describes the annotation-finding analysis to the analysis browser. The constructor wires a
 * FindAnnAction and a FindAnnViewer to this descriptor and starts with an in-memory state context
 * that reports the analysis id. The action later fills that state, or replaces it through setState
 * when a context is restored. The descriptor reports itself as embedded, and it accepts a name
 * hint only when the hint is non-null.
 */
package com.ez.ann.analysis.view;

import com.ez.analysisbrowser.actions.AbstractActionContext;
import com.ez.analysisbrowser.actions.DescriptorAdapter;
import com.ez.analysisbrowser.actions.IActionContext;
import com.ez.analysisbrowser.actions.IResultViewer;

import java.util.HashMap;
import java.util.Map;

public class FindAnnDescriptor extends DescriptorAdapter {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\u00a9 Copyright Example Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";
	
	private FindAnnViewer viewer = null;

	/**
	 * Starts as an anonymous context with its own map; setState replaces it with whatever context
	 * the caller passes.
	 */
	private IActionContext state = null;
	
  public FindAnnDescriptor(FindEZAnnotationAnalysis an) {
  	super(an.getType());
  	// The action reads the analysis type from this descriptor in its own constructor, so it is
  	// built after the super call.
  	action = new FindAnnAction(this);
  	viewer = new FindAnnViewer(this);
  	// Each descriptor owns a separate map, so data the action puts in it stays with this instance
  	// until setState swaps the context.
  	state = new AbstractActionContext() {
  		HashMap<String, Object> data = new HashMap<String, Object> ();

  		public String getId() {
  			return FindEZAnnotationAnalysis.ANALYSIS_ID;
  		}

  		public Map<String, Object> getData() {
  			return data;
  		}
  	};
  }

  @Override
  public IResultViewer getResultViewer() {
  	return viewer;
  }
  
  @Override
  public boolean isEmbedded() {
  	return true;
  }
  
  @Override
  public IActionContext getState() {
  	return state;
  }
  
  @Override
  public void nameHint(String hint) {
  	if (hint != null)
  		setName(hint);
  }
  
  @Override
  public void setState(IActionContext context) {
  	state = context;
  }
  
  @Override
	public String getId() {
		return FindEZAnnotationAnalysis.ANALYSIS_ID;
	}
}
