package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * An object that DashBoard finds by an identifier (a device, a frame, a configuration), for
 * example to open its editor.
 */
public interface IIdentifiableObject {
    String getPrimaryIdentifier();

    /** Other identifiers the object answers to, or null. */
    String[] getSecondaryIdentifiers();
}
