package com.tallarix.rice.dashboardsuite.editor;

import java.awt.Component;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * Provides the Swing contents of an editor embedded in a DashBoard window (the touch window).
 */
public interface IEmbeddedEditorProviderSwing {
    /**
     * Creates the editor's components; the first one fills the editor.
     *
     * @param editor an {@code editor} element whose attributes tell the provider how it is shown
     *               (for example {@code template="touch"})
     */
    Component[] createContents(Element editor) throws CoreException;
}
