package com.tallarix.rice.layouts.editor;

import com.tallarix.rice.layouts.editor.BrokenEditorElementFactory.BrokenEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Stands in, in a restored layout, for an editor that no plug-in provides: it says which editor is
 * missing, and its input keeps what is needed to bring the editor back.
 */
public class BrokenEditor extends EditorPart {
    private Label message;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The input is not checked here. createPartControl later casts it, so it must be a
        // BrokenEditorInput.
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    @Override
    public void createPartControl(Composite parent) {
        // Only a wrapping label is shown; the original editor's input is never opened.
        message = new Label(parent, SWT.WRAP);
        message.setText("The editor \"" + ((BrokenEditorInput) getEditorInput()).getOriginalEditorID() //$NON-NLS-1$
                + "\" is not available. It comes back with this layout once its plug-in is installed."); //$NON-NLS-1$
    }

    @Override
    public void setFocus() {
        // Assumes createPartControl has already run, since message is null until then.
        message.setFocus();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
