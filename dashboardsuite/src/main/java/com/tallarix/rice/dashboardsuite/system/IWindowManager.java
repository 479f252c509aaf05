package com.tallarix.rice.dashboardsuite.system;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.eclipse.ui.IWorkbench;

/**
 * The window DashBoard shows in place of the workbench window (the touch window), as the plug-ins
 * reach it through {@link DBHelper#getWindowManager()}. It fires the property changes
 * {@code lockscreen} and {@code nav}.
 */
public interface IWindowManager {
    /** Opens the window of the running workbench; false to end the start. */
    boolean openWindows(IWorkbench workbench);

    /** Opens an editor for a source (an editor provider, a file, an identifiable object or its identifier), or activates its open one. */
    boolean openEditor(Object source);

    /** Closes the editor holding this component. */
    boolean closeEditor(Object editorComponent);

    boolean hasEditorFor(Object source);

    boolean activateEditorFor(Object source);

    /** Saves the window's state (open editors, selection, navigation bar). */
    boolean saveState();

    void setLockscreenState(boolean locked);

    /** Shows the caller's login panel over the window. */
    void displayLoginView(JPanel view);

    void hideLoginView();

    void setNavigationBarVisible(boolean visible);

    boolean isNavigationBarVisible();

    /** The window's bounds on the screen, or null while it is not open. */
    Rectangle getWindowBounds();

    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    void removePropertyChangeListener(String property, PropertyChangeListener listener);
}
