package com.tallarix.rice.dashboardsuite.util;

import java.awt.Component;

import org.eclipse.core.runtime.CoreException;

/**
 * Opens files in Swing components by their file name extension.
 */
public interface ISwingFileExtensionHandler {
    /** The component showing the file; a CoreException when no handler opens it or it cannot be read. */
    Component openFile(String path) throws CoreException;
}
