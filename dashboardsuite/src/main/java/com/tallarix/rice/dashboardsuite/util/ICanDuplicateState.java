package com.tallarix.rice.dashboardsuite.util;

/**
 * A view whose state can be handed to another instance of it, for example when a layout load
 * replaces the view: the layouts plug-in takes the state from the old view and gives it to the new
 * one. Views take part by implementing this or by adapting to it.
 */
public interface ICanDuplicateState {

    /**
     * What tells this view apart from other views of the same id and secondary id, or null when
     * the ids are enough.
     */
    String getCustomSecondaryID();

    /** The state a copy of this view takes over. */
    Object getStateData();

    /** Takes over the state of another instance of this view (what its getStateData gave). */
    void setStateData(Object stateData);
}
