package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * Hears of the objects of the {@link IdentifiableObjectRegistry}.
 */
public interface IIdentifiableObjectRegistryListener {
    void identifiableObjectAdded(IIdentifiableObject object);

    /** An object's identifiers changed. */
    void identifiersChanged(IdentifiableObjectEvent e);

    void identifiableObjectClosed(IdentifiableObjectEvent e);
}
