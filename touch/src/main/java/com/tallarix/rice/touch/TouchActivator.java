package com.tallarix.rice.touch;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The touch plug-in; registers the services of the touch window.
 */
public class TouchActivator implements BundleActivator {
    public static final String PLUGIN_ID = "com.tallarix.rice.touch";

    /**
     * Set only between start and stop. Calling registerService outside that window dereferences
     * null.
     */
    private static BundleContext context;

    @Override
    public void start(BundleContext bundleContext) {
        context = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) {
        context = null;
    }

    /** Registers an OSGi service of the touch plug-in under a class name. */
    public static ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return context.registerService(clazz, service, properties);
    }
}
