/*
 * Presents one grid file as a tree node named after the file, and builds its embedded Swing editor
 * by passing the file's absolute path to the shared SwingFileExtensionHandler.
 */
package com.tallarix.rice.graphnav.treeobj;

import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.graphnav.SwingFileExtensionHandler;

import java.awt.Component;
import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * A grid file as a tree node; its editor is the grid panel of the file.
 */
public class GridTreeObject extends TreeObject implements IEmbeddedEditorProviderSwing {
    private final File file;

    public GridTreeObject(File file) {
        super(file.getName());
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public Component[] createContents(Element editor) throws CoreException {
        // The editor element is not consulted; a wrong extension or an unreadable file surfaces as
        // the handler's CoreException.
        return new Component[] { SwingFileExtensionHandler.getShared().openFile(file.getAbsolutePath()) };
    }
}
