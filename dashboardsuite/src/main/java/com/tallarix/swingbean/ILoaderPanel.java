package com.tallarix.swingbean;

import javax.swing.JComponent;

/**
 * A panel that covers a panel while its content loads and shows the progress. A loader is started
 * with {@link #initForPanel}, which gives the token that {@link #loadComplete(Object)} takes.
 */
public interface ILoaderPanel {
    /**
     * Covers the panel with a picture of what it showed (laid over the editor root that holds it
     * when {@code installInGlassPane}); returns the token of this load, or null when there is no
     * editor root to cover.
     */
    Object initForPanel(JComponent oldUI, boolean installInGlassPane);

    /**
     * Shows the text on the loader.
     */
    void showLoadLabel(String label);

    /** Shows a running progress bar with the status. */
    void showLoadProgress(String status);

    /**
     * Whether the loader is shown.
     */
    boolean isPanelVisible();

    /** Removes the loader when the token is this load's (or null). */
    void loadComplete(Object validationToken);
}
