/*
 * Keeps the running plug-in instance and its bundle context in static fields from start to stop,
 * and registers a TreeRootService under ITreeRootService when the bundle starts.
 */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeRootService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The DashBoard core plug-in; registers the tree root service.
 */
public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.tallarix.rice.dashboardsuite";

    private static Activator plugin;
    private static BundleContext bundleContext;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        bundleContext = context;
        // Registered with no properties. OSGi unregisters a bundle's services when it stops, so
        // stop has no step for it.
        context.registerService(ITreeRootService.class, new TreeRootService(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault returns null while the bundle shuts down.
        plugin = null;
        bundleContext = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }
}
