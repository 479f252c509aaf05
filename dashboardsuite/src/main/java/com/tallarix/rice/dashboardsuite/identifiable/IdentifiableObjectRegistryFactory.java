package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * The registry of identifiable objects DashBoard shares.
 */
public class IdentifiableObjectRegistryFactory {
    private static final IdentifiableObjectRegistry registry = new IdentifiableObjectRegistry();

    public static IdentifiableObjectRegistry getIdentifiableObjectRegistry() {
        return registry;
    }
}
