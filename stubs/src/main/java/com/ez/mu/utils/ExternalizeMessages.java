/*
 * Stand-in for the host workbench's message lookup. A class's messages are in the bundle "messages"
 * of its package, under keys prefixed with the class's simple name: KeysDialog's "ok.text" is
 * "KeysDialog.ok.text" in <package>/messages.properties.
 */
package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ExternalizeMessages {
    /** Loads a bundle for the caller, so that the bundle is found by the caller's class loader. */
    public interface ResourceBundleBuilder {
        ResourceBundle getBundle(String bundlePath);
    }

    protected ExternalizeMessages() {
    }

    /** The message, formatted with the arguments when there are any; "!key!" when it is missing. */
    public static String getString(Class<?> resourceClass, String key, Object[] msgArgs, ResourceBundleBuilder builder) {
        try {
            String text = builder.getBundle(resourceClass.getPackageName() + ".messages")
                    .getString(resourceClass.getSimpleName() + "." + key);
            return msgArgs == null ? text : MessageFormat.format(text, msgArgs);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }
}
