/*
 * Rebuilds an EmptyEditorInput from a saved memento: the name is required, the image URL is
 * optional, and a malformed URL drops only the image.
 */
package com.tallarix.rice.dashboardsuite.editor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a saved {@link EmptyEditorInput}.
 */
public class EmptyEditorInputFactory implements IElementFactory {
    public static final String ID = "com.tallarix.rice.dashboardsuite.editor.EmptyEditorInputFactory";

    @Override
    public IAdaptable createElement(IMemento memento) {
        String name = memento.getString(EmptyEditorInput.TAG_NAME);
        // Without a saved name nothing can be restored, so the factory returns null.
        if (name == null) {
            return null;
        }
        URL image = null;
        String imageUrl = memento.getString(EmptyEditorInput.TAG_IMAGE);
        try {
            // A missing image tag leaves the image null without reaching the URL parser.
            image = imageUrl == null ? null : new URL(imageUrl);
        } catch (MalformedURLException e) {
            // shown without its image
        }
        return new EmptyEditorInput(name, image, true);
    }
}
