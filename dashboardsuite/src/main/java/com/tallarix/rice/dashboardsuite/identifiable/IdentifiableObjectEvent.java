/*
 * Carries the registry as the event source and the affected object, for the listeners'
 * identifiersChanged and identifiableObjectClosed callbacks.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.EventObject;

/**
 * A change of an object in the {@link IdentifiableObjectRegistry}.
 */
public class IdentifiableObjectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public final IIdentifiableObject identifiableObject;

    public IdentifiableObjectEvent(IdentifiableObjectRegistry source, IIdentifiableObject identifiableObject) {
        super(source);
        this.identifiableObject = identifiableObject;
    }
}
