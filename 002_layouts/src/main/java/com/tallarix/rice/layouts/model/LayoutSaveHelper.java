package com.tallarix.rice.layouts.model;

import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Save side of the layouts: the XML memento of a window in the form that
 * {@link LayoutPersistenceService#restore} and its helpers read, its check and its file.
 */
@SuppressWarnings("restriction")
final class LayoutSaveHelper {

    private LayoutSaveHelper() {
    }

    /**
     * The window's shell geometry, and its page: the open editors (with their inputs, the stack
     * each is in and which one is active) and the open views.
     */
    static XMLMemento buildWindowMemento(WorkbenchWindow win, WorkbenchPage page, Shell shell) {
        XMLMemento windowMem = XMLMemento.createWriteRoot("window"); //$NON-NLS-1$
        Rectangle bounds = shell.getBounds();
        windowMem.putInteger("x", bounds.x); //$NON-NLS-1$
        windowMem.putInteger("y", bounds.y); //$NON-NLS-1$
        windowMem.putInteger("width", bounds.width); //$NON-NLS-1$
        windowMem.putInteger("height", bounds.height); //$NON-NLS-1$
        windowMem.putBoolean("maximized", shell.getMaximized()); //$NON-NLS-1$
        windowMem.putBoolean("shellFS", shell.getFullScreen()); //$NON-NLS-1$

        XMLMemento pageMem = LayoutModelHelper.createXmlChild(windowMem, "page"); //$NON-NLS-1$
        XMLMemento editorsMem = LayoutModelHelper.createXmlChild(pageMem, "editors"); //$NON-NLS-1$
        IEditorReference[] refs = page.getEditorReferences();
        IMemento[] states = page.getEditorState(refs, true);
        IEditorPart activeEditor = page.getActiveEditor();
        for (int i = 0; i < refs.length; i++) {
            if (states[i] == null) {
                continue; // an input that cannot be saved
            }
            IMemento editorMem = editorsMem.copyChild(states[i]);
            editorMem.putString("workbook", LayoutModelHelper.resolveEditorStackKey(win, refs[i])); //$NON-NLS-1$
            if (activeEditor != null && refs[i].getEditor(false) == activeEditor) {
                editorMem.putString("activePart", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        XMLMemento viewsMem = LayoutModelHelper.createXmlChild(pageMem, "views"); //$NON-NLS-1$
        for (IViewReference ref : page.getViewReferences()) {
            String id = ref.getSecondaryId() == null ? ref.getId() : ref.getId() + ":" + ref.getSecondaryId(); //$NON-NLS-1$
            LayoutModelHelper.createXmlChild(viewsMem, "view").putString("id", id); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return windowMem;
    }

    /** Refuses what {@link LayoutPersistenceService#validateRestorable} would refuse to load. */
    static IStatus validate(XMLMemento windowMem) {
        try {
            LayoutPersistenceService.validateRestorable(windowMem);
            return Status.OK_STATUS;
        } catch (WorkbenchException e) {
            return LayoutPersistenceService.error(e.getMessage(), e);
        }
    }

    /** Writes the memento to the file (its folder is created), in the encoding the load reads. */
    static void writeXml(IFileStore file, XMLMemento windowMem) throws IOException {
        try (Writer writer = new OutputStreamWriter(IOUtils.openOutputStreamSafe(file))) {
            windowMem.save(writer);
        }
    }

    /** Removes the file, for instance one left partly written. */
    static void deleteIfExists(IFileStore file) {
        try {
            if (file.fetchInfo().exists()) {
                file.delete(EFS.NONE, null);
            }
        } catch (CoreException e) {
            // nothing more to do: the next save overwrites it
        }
    }
}
