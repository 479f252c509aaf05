package com.tallarix.rice.dashboardsuite.util;

/**
 * An object with a status, shown as a coloured dot beside it: 0 green (ok), 1 yellow (warning),
 * 2 red (error), 4 orange, anything else gray (unknown).
 */
public interface IStatusProvider {
    int getStatus();

    /** Whether no status is to be shown at the moment. */
    boolean isStatusSuppressed();
}
