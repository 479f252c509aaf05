package com.tallarix.rice.layouts.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;

/**
 * Makes the input of a {@link BrokenEditor} from the saved input of an editor whose plug-in is
 * missing ({@code LayoutUtils.fixBrokenEditors} points the input at this factory). The input keeps
 * that saved state whole ({@code originalEditorID}, {@code originalFactoryID} and the original
 * input's own state), and saves it back, so the editor comes back once its plug-in is there.
 */
public class BrokenEditorElementFactory implements IElementFactory {
    public static final String ID = "com.tallarix.rice.layouts.editor.BrokenEditorElementFactory"; //$NON-NLS-1$

    @Override
    public IAdaptable createElement(IMemento memento) {
        XMLMemento state = XMLMemento.createWriteRoot("input"); //$NON-NLS-1$
        state.putMemento(memento);
        return new BrokenEditorInput(state);
    }

    /** The saved input of the missing editor. */
    public static class BrokenEditorInput implements IEditorInput, IPersistableElement {
        private final XMLMemento state;

        BrokenEditorInput(XMLMemento state) {
            this.state = state;
        }

        /** The id of the editor that is missing. */
        public String getOriginalEditorID() {
            // Null if the saved state has no "originalEditorID" attribute.
            return state.getString("originalEditorID"); //$NON-NLS-1$
        }

        @Override
        public String getName() {
            String name = state.getString("partName"); //$NON-NLS-1$
            // Falls back to the editor id when the saved state has no "partName".
            return name != null ? name : getOriginalEditorID();
        }

        @Override
        public String getToolTipText() {
            return "Missing editor: " + getOriginalEditorID(); //$NON-NLS-1$
        }

        @Override
        public boolean exists() {
            // Returning false keeps this input out of the workbench's recently used editor list.
            return false;
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            return ImageDescriptor.getMissingImageDescriptor();
        }

        @Override
        public IPersistableElement getPersistable() {
            return this;
        }

        @Override
        public String getFactoryId() {
            // Saving reports this factory's id, so a later restore goes through createElement
            // again.
            return ID;
        }

        @Override
        public void saveState(IMemento memento) {
            // Writes back every attribute and child copied in createElement, so nothing of the
            // original input is lost across saves.
            memento.putMemento(state);
        }

        @Override
        public <T> T getAdapter(Class<T> adapter) {
            // Adapts to no type.
            return null;
        }
    }
}
