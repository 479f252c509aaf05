/*
 * Converts a workbench window's active page to and from an XML memento, using internal Eclipse
 * workbench classes. save records the active part's state, builds the memento through
 * LayoutSaveHelper, validates it and writes it, returning an error status on failure and null on
 * success. restore clears the shared workbook stack registry and closes all editors. It then
 * either rebuilds a saved layout tree or reopens editors from their mementos, and both paths end
 * with shell geometry, coolbar order and a forced relayout. validateRestorable and
 * verifyPlatformContract are separate checks that restore does not call.
 */
package com.tallarix.rice.layouts.model;

import com.tallarix.rice.layouts.util.LayoutUtils;

import java.io.IOException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.MultiPartInitException;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves and restores workbench layouts as XML ({@code IMemento} IO).
 */
@SuppressWarnings("restriction")
public final class LayoutPersistenceService {

    private static final Logger logger = LoggerFactory.getLogger(LayoutPersistenceService.class);

    /** Minimum eclipse.platform.ui label named in the platform contract error. */
    private static final String MIN_PLATFORM_UI_LABEL = "R4_35_maintenance";

    private LayoutPersistenceService() {
    }

    /**
     * Contract probe: logs an error when {@code WorkbenchPage} lacks the
     * {@code openEditors(IEditorInput[], String[], IMemento[], int, int)} overload.
     */
    public static void verifyPlatformContract() {
        // Class.getMethod finds only public methods, inherited ones included. The probe only logs,
        // so it never stops the caller. The checked overload is the one restore's fallback path
        // calls with editor mementos.
        try {
            WorkbenchPage.class.getMethod("openEditors", IEditorInput[].class, String[].class,
                    IMemento[].class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            logger.error("Layout persistence requires eclipse.platform.ui {} \u2014 "
                    + "WorkbenchPage.openEditors(mementos) is missing.",
                    MIN_PLATFORM_UI_LABEL);
        }
    }

    /** Saves the active page of the window to the given file. */
    public static IStatus save(final IWorkbenchWindow window, final IFileStore xmlOutFile) {
        // Both casts target internal workbench classes, so a window or page from another
        // implementation fails here with ClassCastException.
        final WorkbenchWindow win = (WorkbenchWindow) window;
        final WorkbenchPage page = (WorkbenchPage) win.getActivePage();
        final Shell shell = win.getShell();
        if (page == null || shell == null) {
            return error("Cannot save window.");
        }
        final IWorkbenchPartReference part = page.getActivePartReference();
        // Stays 0 when there is no active part, and is then never used, because the reapply below
        // has the same null guard.
        int partState = 0;
        if (part != null) {
            // Captured before the memento is built and set again once the file is written, so the
            // active part ends the save in the state it started in.
            partState = page.getPartState(part);
        }
        try {
            final XMLMemento windowMem = LayoutSaveHelper.buildWindowMemento(win, page, shell);
            final IStatus validation = LayoutSaveHelper.validate(windowMem);
            if (!validation.isOK()) {
                return validation;
            }
            LayoutSaveHelper.writeXml(xmlOutFile, windowMem);
        } catch (final IOException e) {
            // A failed write removes whatever was written, so no partial XML file is left behind.
            LayoutSaveHelper.deleteIfExists(xmlOutFile);
            return error("Cannot save to selected file.", e);
        }
        if (part != null) {
            page.setPartState(part, partState);
        }
        // Success is signalled by null rather than an OK status, so callers must test for null.
        return null;
    }

    /** Restores the saved layout into the window's active page. */
    public static void restore(final WorkbenchWindow win, final XMLMemento windowMem)
            throws WorkbenchException {
        final WorkbenchPage page = (WorkbenchPage) win.getActivePage();
        if (page == null) {
            throw new WorkbenchException("Cannot restore layout: no active workbench page.");
        }
        // Cleared first so stacks from an earlier restore cannot leak in; the finally block clears
        // it again, even when a step throws.
        LayoutRestoreHelper.WORKBOOK_STACKS.get().clear();
        LayoutViewRestoreHelper.installViewCloseRelayout(win, page);
        try {
            // False closes editors without saving, so unsaved changes are discarded.
            page.closeAllEditors(false);
            LayoutRestoreHelper.purgePerspectiveEditorDebris(win, false);
            // A memento with a layout tree takes the full rebuild path. Otherwise only editors and
            // views are reopened into the page's current layout.
            if (LayoutRestoreHelper.hasLayoutTree(windowMem)) {
                // The close, prune and placeholder steps run before the tree is rebuilt and again
                // after editors and views are opened. Each stage that creates parts is therefore
                // followed by another pass against windowMem, and the active part is applied last.
                LayoutViewRestoreHelper.closeViewsNotInSavedLayout(page, windowMem);
                LayoutViewRestoreHelper.resetDuplicableViewsForRestore(win, page, windowMem);
                LayoutViewRestoreHelper.pruneExtraViewStackTabs(win, page, windowMem);
                LayoutRestoreHelper.restoreLayoutTree(win, windowMem);
                LayoutViewRestoreHelper.pruneExtraViewStackTabs(win, page, windowMem);
                LayoutViewRestoreHelper.moveViewPlaceholders(win, windowMem);
                LayoutRestoreHelper.openEditorsPerWorkbook(win, page, windowMem);
                LayoutViewRestoreHelper.restoreViews(page, windowMem);
                LayoutViewRestoreHelper.moveViewPlaceholders(win, windowMem);
                LayoutViewRestoreHelper.dedupeViewPlaceholders(win);
                LayoutViewRestoreHelper.closeViewsNotInSavedLayout(page, windowMem);
                LayoutViewRestoreHelper.pruneExtraViewStackTabs(win, page, windowMem);
                LayoutRestoreHelper.purgePerspectiveEditorDebris(win, true);
                LayoutRestoreHelper.applyActivePartAndTabs(win, page, windowMem);
            } else {
                final IMemento[] editorMementos = LayoutRestoreHelper.extractEditorMementos(windowMem);
                final int activationIndex = LayoutRestoreHelper.resolveActivationIndex(editorMementos);
                try {
                    // No inputs or editor ids are passed, so editors come from their mementos;
                    // activationIndex selects the editor to activate.
                    page.openEditors(null, null, editorMementos, 3, activationIndex);
                } catch (final MultiPartInitException e) {
                    // Wrapped so that restore reports editor failures with the same checked
                    // exception as its other errors.
                    throw new WorkbenchException("Failed to restore one or more editors.", e);
                }
                LayoutViewRestoreHelper.closeViewsNotInSavedLayout(page, windowMem);
                LayoutViewRestoreHelper.resetDuplicableViewsForRestore(win, page, windowMem);
                LayoutViewRestoreHelper.pruneExtraViewStackTabs(win, page, windowMem);
                LayoutViewRestoreHelper.restoreViews(page, windowMem);
                LayoutViewRestoreHelper.dedupeViewPlaceholders(win);
                LayoutRestoreHelper.purgePerspectiveEditorDebris(win, true);
            }
            applyShellGeometry(win, windowMem);
            LayoutRestoreHelper.restoreCoolbarOrder(win, windowMem);
            LayoutModelHelper.forceShellRelayout(win);
            LayoutViewRestoreHelper.scheduleMacViewDedupe(win);
        } finally {
            LayoutRestoreHelper.WORKBOOK_STACKS.get().clear();
        }
    }

    /** Checks that the memento has a page with restorable editor entries. */
    public static void validateRestorable(final XMLMemento windowMem) throws WorkbenchException {
        if (windowMem == null) {
            throw new WorkbenchException("Cannot restore layout: empty file.");
        }
        // Each level throws its own message, so the first missing level (page, editors section or
        // editor entries) names the problem.
        final IMemento pageMem = windowMem.getChild("page");
        if (pageMem == null) {
            throw new WorkbenchException("Cannot restore layout: file has no page data (stub layout).");
        }
        final IMemento editorsMem = pageMem.getChild("editors");
        if (editorsMem == null) {
            throw new WorkbenchException("Cannot restore layout: no editors section.");
        }
        final IMemento[] editors = editorsMem.getChildren("editor");
        if (editors == null || editors.length == 0) {
            throw new WorkbenchException("Cannot restore layout: no editor entries.");
        }
        for (final IMemento editor : editors) {
            // An editor passes if it has an input child, or if LayoutUtils.getEditorInput finds a
            // factoryID under it. The first editor failing both aborts the check with its title,
            // or "(unknown)".
            if (editor.getChild("input") == null
                    && LayoutUtils.getEditorInput(editor).getChild("factoryID") == null) {
                final String title = editor.getString("title");
                throw new WorkbenchException(
                        "Cannot restore layout: editor missing input \u2014 " + (title != null ? title : "(unknown)"));
            }
        }
    }

    /**
     * Does nothing if the shell is gone. Size and location are each set only when both of their
     * attributes exist: width "1280" with height "800" gives setSize(1280, 800), while width alone
     * changes nothing. A non-numeric value makes Integer.parseInt throw NumberFormatException, and
     * an absent maximized attribute leaves that state alone.
     */
    public static void applyShellGeometry(final WorkbenchWindow win, final IMemento windowMem) {
        final Shell shell = win.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        String width = windowMem.getString("width");
        String height = windowMem.getString("height");
        if (width != null && height != null) {
            shell.setSize(Integer.parseInt(width), Integer.parseInt(height));
        }
        String x = windowMem.getString("x");
        String y = windowMem.getString("y");
        if (x != null && y != null) {
            shell.setLocation(Integer.parseInt(x), Integer.parseInt(y));
        }
        if (windowMem.getBoolean("maximized") != null) {
            shell.setMaximized(windowMem.getBoolean("maximized"));
        }
    }

    static IStatus error(final String message) {
        // No cause exists here, so a new Exception carrying the message is attached; both
        // overloads use the SAVE_FAILED code.
        return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", LayoutManager.SAVE_FAILED, message, new Exception(message));
    }

    static IStatus error(final String message, final Exception cause) {
        return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", LayoutManager.SAVE_FAILED, message, cause);
    }

}
