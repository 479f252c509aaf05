package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The identifiable objects the plug-ins register, found by their primary or secondary
 * identifiers; its listeners hear of each object added.
 */
public class IdentifiableObjectRegistry {
    private final CopyOnWriteArrayList<IIdentifiableObject> objects = new CopyOnWriteArrayList<IIdentifiableObject>();
    private final List<IIdentifiableObjectRegistryListener> listeners = new CopyOnWriteArrayList<IIdentifiableObjectRegistryListener>();

    /** The object with this primary identifier, else the first with it as a secondary one, else null. */
    public IIdentifiableObject findIdentifiableObject(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (IIdentifiableObject object : objects) {
            if (identifier.equals(object.getPrimaryIdentifier())) {
                return object;
            }
        }
        for (IIdentifiableObject object : objects) {
            String[] secondary = object.getSecondaryIdentifiers();
            if (secondary != null && List.of(secondary).contains(identifier)) {
                return object;
            }
        }
        return null;
    }

    public void addIdentifiableObject(IIdentifiableObject object) {
        if (objects.addIfAbsent(object)) {
            for (IIdentifiableObjectRegistryListener listener : listeners) {
                listener.identifiableObjectAdded(object);
            }
        }
    }

    public void addIdentifiableObjectRegistryListener(IIdentifiableObjectRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeIdentifiableObjectRegistryListener(IIdentifiableObjectRegistryListener listener) {
        listeners.remove(listener);
    }
}
