package com.tallarix.rice.dashboardsuite.system;

/**
 * The system DashBoard runs on: what it allows the user to do.
 */
public interface IDashBoardSystem {
    /** Whether the user may exit DashBoard from its own window (the touch window's logo). */
    boolean isExitEnabled();
}
