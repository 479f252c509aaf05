/*
 * Gives window managers a shared lock flag and property-change plumbing: listeners register per
 * property name, and subclasses report changes through firePropertyChange, which hands them to
 * PropertyChangeSupport.
 */
package com.tallarix.rice.dashboardsuite.system;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The lock state and property change listeners of a window manager.
 */
public abstract class AbstractWindowManager implements IWindowManager {
    /** Whether the lock screen shows. */
    protected boolean isLocked;

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    /**
     * PropertyChangeSupport sends nothing when the old and new values are equal, so firing false
     * to false or true to true notifies no listener.
     */
    protected void firePropertyChange(String property, boolean oldValue, boolean newValue) {
        support.firePropertyChange(property, oldValue, newValue);
    }
}
