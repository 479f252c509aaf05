package com.tallarix.rice.fileaccess;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The fileaccess plug-in; its state location is the base of the application state areas.
 */
public class Activator extends Plugin {
    /**
     * Set after super.start and cleared before super.stop, so getDefault() returns null outside
     * that window.
     */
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
     * Returns the shared instance, or null when the plug-in is not running.
     */
    public static Activator getDefault() {
        return plugin;
    }
}
