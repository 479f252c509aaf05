package com.tallarix.rice.graphnav;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.util.ISwingFileExtensionHandler;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Opens the files DashBoard has Swing editors for: grid files ({@value GridPanel#EXTENSION}) in a
 * {@link GridPanel}. Any other file, or one that cannot be read, is a CoreException.
 */
public class SwingFileExtensionHandler implements ISwingFileExtensionHandler {
    private static final SwingFileExtensionHandler shared = new SwingFileExtensionHandler();

    public static SwingFileExtensionHandler getShared() {
        return shared;
    }

    @Override
    public Component openFile(String path) throws CoreException {
        if (!path.toLowerCase().endsWith(GridPanel.EXTENSION)) {
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No editor opens " + path));
        }
        try {
            return new GridPanel(new File(path));
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot read " + path, e));
        }
    }
}
