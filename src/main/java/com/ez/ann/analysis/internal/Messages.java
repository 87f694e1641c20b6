/*
 * Supplies localized message strings: both getString overloads forward to the inherited lookup
 * with one shared builder that loads bundles through ResourceBundle.getBundle, and the second
 * overload also passes message arguments.
 */
package com.ez.ann.analysis.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

public class Messages extends ExternalizeMessages {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\u00a9 Copyright Example Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";
	
	/**
	 * Shared by both overloads; each bundle path is loaded with the default locale.
	 */
	static ResourceBundleBuilder builder =  new ResourceBundleBuilder() {
		public ResourceBundle getBundle(String bundlePath) {
			return ResourceBundle.getBundle (bundlePath);
		}
	};
	
	/**
	 * Private constructor: only the static lookups are used.
	 */
	private Messages() {}

	public static String getString(Class resourceClass, String key) {
		return getString(resourceClass, key, null, builder);
	}

	public static String getString(Class resourceClass, String key, Object msgArgs[]) {
		return getString(resourceClass, key, msgArgs, builder);
	}
}
