package com.ez.ann.analysis.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the annotations plug-in.
 */
public class Activator extends AbstractUIPlugin {
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the shared instance; <code>null</code> while the plug-in is not started.
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns the descriptor of an image of this plug-in.
     * @param path the image's path inside the plug-in, e.g. "icons/remove.png"
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return ImageDescriptor.createFromURL(Activator.class.getResource("/" + path));
    }
}
