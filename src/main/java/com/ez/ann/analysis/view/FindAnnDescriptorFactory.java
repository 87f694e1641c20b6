/*
 * Adapter factory that turns a FindEZAnnotationAnalysis into a new FindAnnDescriptor when
 * IActionDescriptor is requested; any other adapter type yields null.
 */
package com.ez.ann.analysis.view;

import com.ez.analysisbrowser.actions.IActionDescriptor;

import org.eclipse.core.runtime.IAdapterFactory;

public class FindAnnDescriptorFactory implements IAdapterFactory {
	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IActionDescriptor.class) {
			return new FindAnnDescriptor((FindEZAnnotationAnalysis) adaptableObject);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Class[] getAdapterList() {
		return new Class[] { IActionDescriptor.class };
	}
}
