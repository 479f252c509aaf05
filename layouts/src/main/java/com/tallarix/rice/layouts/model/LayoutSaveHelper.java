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
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPartReference;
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

    /**
     * No instances; all members are static.
     */
    private LayoutSaveHelper() {
    }

    /**
     * The window's shell geometry; its page: the open editors (with their inputs, the stack each is
     * in and which one is active), the editor area's stacks, the open views, and the active
     * perspective's layout tree (stacks, sashes and their ratios, the views in each stack, the
     * active part); and the order of the main toolbars.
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
        // states[i] belongs to refs[i]; the loop relies on the two arrays having the same length
        // and order. A null entry is an editor whose state cannot be saved, and it is left out of
        // the memento.
        IMemento[] states = page.getEditorState(refs, true);
        IEditorPart activeEditor = page.getActiveEditor();
        for (int i = 0; i < refs.length; i++) {
            if (states[i] == null) {
                continue; // an input that cannot be saved
            }
            IMemento editorMem = editorsMem.copyChild(states[i]);
            editorMem.putString("workbook", LayoutModelHelper.resolveEditorStackKey(win, refs[i])); //$NON-NLS-1$
            // getEditor(false) does not restore an editor that has not been created yet. Such an
            // editor is never marked active.
            if (activeEditor != null && refs[i].getEditor(false) == activeEditor) {
                editorMem.putString("activePart", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        XMLMemento viewsMem = LayoutModelHelper.createXmlChild(pageMem, "views"); //$NON-NLS-1$
        for (IViewReference ref : page.getViewReferences()) {
            // Views are keyed as "primary" or "primary:secondary", for example "a.b.View:2". The
            // restore side splits this at the first colon.
            String id = ref.getSecondaryId() == null ? ref.getId() : ref.getId() + ":" + ref.getSecondaryId(); //$NON-NLS-1$
            LayoutModelHelper.createXmlChild(viewsMem, "view").putString("id", id); //$NON-NLS-1$ //$NON-NLS-2$
        }

        EModelService modelService = win.getWorkbench().getService(EModelService.class);
        MArea editorArea = LayoutModelHelper.findEditorArea(modelService, win.getModel());
        if (editorArea != null) {
            writeInfos(LayoutModelHelper.createXmlChild(editorsMem, "editorArea"), editorArea, modelService, true); //$NON-NLS-1$
        }
        IPerspectiveDescriptor perspective = page.getPerspective();
        MPartSashContainer rootSash = LayoutModelHelper.findPerspectiveRootSash(modelService.getActivePerspective(win.getModel()));
        // The perspectives section is written only when both a descriptor and a root sash exist.
        // Without them the saved file has no layout tree.
        if (perspective != null && rootSash != null) {
            XMLMemento perspectivesMem = LayoutModelHelper.createXmlChild(pageMem, "perspectives"); //$NON-NLS-1$
            perspectivesMem.putString("activePerspective", perspective.getId()); //$NON-NLS-1$
            IWorkbenchPartReference activePart = page.getActivePartReference();
            // This uses the same "primary:secondary" form as the views list, so the restore side
            // can match it against a saved view.
            if (activePart instanceof IViewReference && ((IViewReference) activePart).getSecondaryId() != null) {
                perspectivesMem.putString("activePart", activePart.getId() + ":" + ((IViewReference) activePart).getSecondaryId()); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (activePart != null) {
                perspectivesMem.putString("activePart", activePart.getId()); //$NON-NLS-1$
            }
            XMLMemento perspectiveMem = LayoutModelHelper.createXmlChild(perspectivesMem, "perspective"); //$NON-NLS-1$
            LayoutModelHelper.createXmlChild(perspectiveMem, "descriptor").putString("id", perspective.getId()); //$NON-NLS-1$ //$NON-NLS-2$
            XMLMemento mainWindow = LayoutModelHelper.createXmlChild(
                    LayoutModelHelper.createXmlChild(perspectiveMem, "layout"), "mainWindow"); //$NON-NLS-1$ //$NON-NLS-2$
            writeInfos(mainWindow, rootSash, modelService, false);
        }

        XMLMemento coolbarMem = LayoutModelHelper.createXmlChild(windowMem, LayoutModelHelper.TAG_COOLBAR_LAYOUT);
        MUIElement trim = modelService.find(LayoutModelHelper.MAIN_TOOLBAR_ID, win.getModel());
        if (trim instanceof MTrimBar) {
            for (MTrimElement element : ((MTrimBar) trim).getChildren()) {
                // Only rendered toolbars are listed, in their trim-bar order. The coolbar element
                // is still written, with no items, when the main toolbar is missing or is not a
                // trim bar.
                if (element instanceof MToolBar && element.isToBeRendered()) {
                    XMLMemento item = LayoutModelHelper.createXmlChild(coolbarMem, LayoutModelHelper.TAG_COOL_ITEM);
                    item.putString("id", LayoutModelHelper.resolveLegacyCoolItemId(element.getElementId())); //$NON-NLS-1$
                    item.putString(LayoutModelHelper.ATTR_ITEM_TYPE, LayoutModelHelper.TYPE_TOOLBAR_CONTRIBUTION);
                }
            }
        }
        return windowMem;
    }

    /**
     * One {@code info} per shown child of the sash, nested sashes followed by their children: its
     * part key and, after the first, the sibling before it ({@code relative}), the side it lies on
     * and the sash ratio between them. A view stack lists its views as the pages of a
     * {@code folder}. The editor area's tree holds only editor stacks and sashes.
     */
    private static void writeInfos(XMLMemento parent, MPartSashContainer sash, EModelService modelService, boolean editorArea) {
        // This holds the key of the last child actually written, not the last child in the sash.
        // Skipped children never become a relative, and the first written child has none.
        String previous = null;
        for (int i = 0; i < sash.getChildren().size(); i++) {
            MPartSashContainerElement child = sash.getChildren().get(i);
            boolean viewStack = child instanceof MPartStack && LayoutModelHelper.isViewStack((MPartStack) child);
            String key = LayoutModelHelper.resolvePartKey(child, modelService);
            // A view stack inside the editor area is dropped, and so is any child whose part key
            // cannot be resolved.
            if (!child.isToBeRendered() || key == null || editorArea && viewStack) {
                continue;
            }
            XMLMemento info = LayoutModelHelper.createXmlChild(parent, "info"); //$NON-NLS-1$
            info.putString("part", key); //$NON-NLS-1$
            if (previous != null) {
                info.putString("relative", previous); //$NON-NLS-1$
                // The side and the ratio come from position i in this sash. When a skipped child
                // sits between the two, that position is not the position of the previous key.
                info.putInteger("relationship", LayoutModelHelper.relationshipForSibling(sash, i)); //$NON-NLS-1$
                LayoutModelHelper.writeSashAttributes(info, sash, i);
            }
            previous = key;
            if (viewStack) {
                XMLMemento folder = LayoutModelHelper.createXmlChild(info, "folder"); //$NON-NLS-1$
                MUIElement selected = ((MPartStack) child).getSelectedElement();
                if (selected != null) {
                    folder.putString("activePageID", LayoutModelHelper.resolveViewIdFromPlaceholder(selected)); //$NON-NLS-1$
                }
                for (MUIElement page : ((MPartStack) child).getChildren()) {
                    if (page.isToBeRendered()) {
                        LayoutModelHelper.createXmlChild(folder, "page").putString("content", //$NON-NLS-1$ //$NON-NLS-2$
                                LayoutModelHelper.resolveViewIdFromPlaceholder(page));
                    }
                }
            } else if (child instanceof MPartSashContainer && !(child instanceof MArea)) {
                writeInfos(parent, (MPartSashContainer) child, modelService, editorArea);
            }
        }
    }

    /** Refuses what {@link LayoutPersistenceService#validateRestorable} would refuse to load. */
    static IStatus validate(XMLMemento windowMem) {
        try {
            LayoutPersistenceService.validateRestorable(windowMem);
            return Status.OK_STATUS;
        } catch (WorkbenchException e) {
            // The validation exception's message becomes the status message.
            return LayoutPersistenceService.error(e.getMessage(), e);
        }
    }

    /** Writes the memento to the file (its folder is created), in the encoding the load reads. */
    static void writeXml(IFileStore file, XMLMemento windowMem) throws IOException {
        // try-with-resources closes the writer and the stream even when save fails. A partly
        // written file can then be left behind, which is what deleteIfExists is for.
        try (Writer writer = new OutputStreamWriter(IOUtils.openOutputStreamSafe(file))) {
            windowMem.save(writer);
        }
    }

    /** Removes the file, for instance one left partly written. */
    static void deleteIfExists(IFileStore file) {
        try {
            if (file.fetchInfo().exists()) {
                // A failure to delete is swallowed and never reported to the caller.
                file.delete(EFS.NONE, null);
            }
        } catch (CoreException e) {
            // nothing more to do: the next save overwrites it
        }
    }
}
