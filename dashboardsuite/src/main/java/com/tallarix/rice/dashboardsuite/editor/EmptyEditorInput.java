/*
 * An editor input identified by its name alone: equality and hash use only the name, so two inputs
 * with the same name match the same open editor whatever their image. When persistable, exists is
 * true and the input saves its name and image URL to a memento under TAG_NAME and TAG_IMAGE for
 * its factory; otherwise it reports no persistable element.
 */
package com.tallarix.rice.dashboardsuite.editor;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of an editor that shows a fixed panel rather than a document: only a name and an
 * image. A persistable one is saved with the workbench and layouts, and comes back through
 * {@link EmptyEditorInputFactory}.
 */
public class EmptyEditorInput implements IEditorInput, IPersistableElement {
    /**
     * Package-private, so the factory in this package reads the same keys.
     */
    static final String TAG_NAME = "name";
    static final String TAG_IMAGE = "image";

    private final String name;
    private final URL image;
    private final boolean persistable;

    public EmptyEditorInput(String name, URL image, boolean persistable) {
        this.name = name;
        this.image = image;
        this.persistable = persistable;
    }

    @Override
    public boolean exists() {
        return persistable;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        // A null image shows the platform's missing-image picture instead of failing.
        return image == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(image);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IPersistableElement getPersistable() {
        return persistable ? this : null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    @Override
    public void saveState(IMemento memento) {
        memento.putString(TAG_NAME, name);
        // Without an image, only the name is written.
        if (image != null) {
            memento.putString(TAG_IMAGE, image.toExternalForm());
        }
    }

    @Override
    public String getFactoryId() {
        return EmptyEditorInputFactory.ID;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EmptyEditorInput && name.equals(((EmptyEditorInput) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
