/*
 * Rewrites the Eclipse 4 workbench model so that the views and view stacks outside the editor area
 * match a saved layout memento. The saved data comes from two places in the memento: the
 * page/views list, where each id is a primary id with an optional secondary id after the first
 * colon, and the main window's info entries that describe view folders. The restore passes hide
 * open views through the page, remove placeholders and parts from their parents, reopen saved
 * views, move placeholders into the stacks mapped from the saved tree, and hide stacks that end up
 * empty. Many passes reuse the same steps: split ids at the first colon, pick which duplicates to
 * keep with a parallel boolean array, and clear a parent's selection before detaching a child. The
 * only mutable state in the class is the static flag that guards installing the close listener.
 */
package com.tallarix.rice.layouts.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper methods for restoring, deduplicating, and pruning view
 * placeholders and stacks in the view / stack area of the layout.
 */
final class LayoutViewRestoreHelper {

    private LayoutViewRestoreHelper() {
        // prevent instantiation of the class
    }

    /**
     * Warnings from restoreViews are logged under the LayoutPersistenceService category, not under
     * this class's own name.
     */
    private static final Logger logger = LoggerFactory.getLogger(LayoutPersistenceService.class);

    /**
     * On macOS only, dedupes view placeholders asynchronously and then
     * relayouts the shell.
     *
     * @param win the workbench window to dedupe view placeholders for
     */
    static void scheduleMacViewDedupe(WorkbenchWindow win) {
        // Platform.getOS returns "macosx" only on macOS, so on every other platform this call does
        // nothing.
        if (!"macosx".equals(Platform.getOS())) {
            return;
        }
        final Shell shell = win.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        // asyncExec runs the work later on the UI thread, and the shell can be disposed by then,
        // so it is checked again. Calling layout(true, true) flushes cached sizes and lays out
        // every descendant, so removed placeholders no longer take up space.
        shell.getDisplay().asyncExec(() -> {
            if (shell.isDisposed()) {
                return;
            }
            dedupeViewPlaceholders(win);
            shell.layout(true, true);
        });
    }

    /**
     * Whether the part listener that collapses empty view stacks after a view
     * is closed or hidden has already been installed.
     */
    static boolean viewCloseRelayoutInstalled = false;

    /**
     * Adds at most one part listener for the life of the class. The flag is set before the
     * listener is added, so every later call returns at once, whatever window or page it passes.
     * The listener keeps the window it was first installed with.
     */
    static void installViewCloseRelayout(final WorkbenchWindow win, final WorkbenchPage page) {
        if (viewCloseRelayoutInstalled) {
            return;
        }
        viewCloseRelayoutInstalled = true;
        // Only close and hide events are overridden. The other IPartListener2 callbacks keep the
        // interface's empty default bodies.
        page.addPartListener(new IPartListener2() {
            @Override
            public void partClosed(final IWorkbenchPartReference partRef) {
                scheduleCollapse();
            }

            @Override
            public void partHidden(final IWorkbenchPartReference partRef) {
                scheduleCollapse();
            }

            // The collapse is posted with asyncExec, so it runs after the current close or hide
            // event has finished. It is skipped if the shell is missing or has been disposed.
            private void scheduleCollapse() {
                final Shell shell = win.getShell();
                if (shell == null || shell.isDisposed()) {
                    return;
                }
                shell.getDisplay().asyncExec(() -> {
                    if (!shell.isDisposed()) {
                        collapseEmptyViewStacks(win);
                    }
                });
            }
        });
    }

    /**
     * Hides rendered view stacks outside the editor area that have no
     * renderable children.
     *
     * @param win the workbench window to collapse empty view stacks for
     */
    static void collapseEmptyViewStacks(final WorkbenchWindow win) {
        // A null protection set means any empty view stack outside the editor area may be hidden.
        collapseEmptyViewStacks(win, null);
    }

    /**
     * Overload that accepts a set of protected stack IDs {@code protectStackIds}
     * which should not be removed.
     *
     * @param win              the workbench window to collapse empty view stacks for
     * @param protectStackIds  a set of stack IDs that should not be removed
     */
    static void collapseEmptyViewStacks(final WorkbenchWindow win, final Set<String> protectStackIds) {
        // The method returns without changing anything if the workbench has no EModelService, the
        // window has no model, or no perspective is active.
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return;
        }
        final MPerspective perspective = modelService.getActivePerspective(mWindow);
        if (perspective == null) {
            return;
        }

        boolean changed = false;
        // With a null id and null tags, findElements returns every MPartStack under the
        // perspective, including unrendered ones, which the next check skips.
        final List<MPartStack> stacks = modelService.findElements(perspective, null, MPartStack.class, null);
        for (final MPartStack stack : stacks) {
            // Stacks inside the editor area are never hidden here, even when they are empty.
            if (!stack.isToBeRendered() || LayoutModelHelper.isInsideEditorArea(stack)) {
                continue;
            }
            final String stackId = stack.getElementId();
            // Protection is looked up by element id, so a stack with a null id can never be
            // protected.
            if (protectStackIds != null && stackId != null && protectStackIds.contains(stackId)) {
                continue;
            }
            // A stack with no children, or whose children are all unrendered, counts as empty. For
            // example, a stack holding two placeholders that both have toBeRendered set to false
            // gets hidden.
            boolean hasRenderableChild = false;
            for (final MStackElement child : stack.getChildren()) {
                if (child.isToBeRendered()) {
                    hasRenderableChild = true;
                    break;
                }
            }
            if (!hasRenderableChild) {
                // Only the stack's toBeRendered flag is cleared. Its children stay in place.
                stack.setToBeRendered(false);
                changed = true;
            }
        }
        // The shell is relaid out once per call, and only when at least one stack was hidden.
        if (changed) {
            LayoutModelHelper.forceShellRelayout(win);
        }
    }

    /**
     * Before applying a saved layout, hides all open duplicable views and
     * purges their placeholders and parts from the model so no stale copies
     * remain.
     *
     * @param win   the workbench window to reset duplicable views for
     * @param page  the workbench page to reset duplicable views for
     * @param windowMem the XMLMemento containing the saved layout data
     */
    static void resetDuplicableViewsForRestore(final WorkbenchWindow win,
            final WorkbenchPage page, final XMLMemento windowMem) {
        // Builds a map from primary id to its list of saved secondaries out of the memento's
        // page/views section. Only its keys are used here.
        final Map<String, List<String>> savedByPrimary = LayoutViewRestoreHelper.extractSavedViewSecondariesByPrimary(windowMem);
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null || page == null) {
            return;
        }

        // Duplicable primary ids are gathered from four sources: open view references, the saved
        // memento, every placeholder in the window, and the children of stacks in the active
        // perspective. isDuplicableView accepts a single id, so the set holds at most one entry.
        final Set<String> duplicablePrimaries = new HashSet<>();
        final IViewReference[] refs = page.getViewReferences();
        if (refs != null) {
            for (final IViewReference ref : refs) {
                if (LayoutViewRestoreHelper.isDuplicableView(ref.getId())) {
                    duplicablePrimaries.add(ref.getId());
                }
            }
        }
        for (final String primary : savedByPrimary.keySet()) {
            if (LayoutViewRestoreHelper.isDuplicableView(primary)) {
                duplicablePrimaries.add(primary);
            }
        }
        for (final MPlaceholder ph : modelService.findElements(mWindow, null, MPlaceholder.class, null)) {
            final String id = ph.getElementId();
            if (id == null) {
                continue;
            }
            String primary = id;
            // Only a colon after index 0 splits the id, so "a.View:2" gives the primary "a.View",
            // while ":x" stays whole.
            final int colon = id.indexOf(':');
            if (colon > 0) {
                primary = id.substring(0, colon);
            }
            if (LayoutViewRestoreHelper.isDuplicableView(primary)) {
                duplicablePrimaries.add(primary);
            }
        }
        final MPerspective perspectiveForScan = modelService.getActivePerspective(mWindow);
        if (perspectiveForScan != null) {
            for (final MPartStack stack : modelService.findElements(perspectiveForScan, null, MPartStack.class, null)) {
                for (final MUIElement child : stack.getChildren()) {
                    // Children whose view id cannot be resolved are skipped.
                    final String viewId = LayoutModelHelper.resolveViewIdFromPlaceholder(child);
                    if (viewId == null) {
                        continue;
                    }
                    String primary = viewId;
                    final int colon = viewId.indexOf(':');
                    if (colon > 0) {
                        primary = viewId.substring(0, colon);
                    }
                    if (LayoutViewRestoreHelper.isDuplicableView(primary)) {
                        duplicablePrimaries.add(primary);
                    }
                }
            }
        }

        for (final String primary : duplicablePrimaries) {
            // The view references are read again for each primary, because hideView changes the
            // set of open views.
            final IViewReference[] openRefs = page.getViewReferences();
            if (openRefs != null) {
                for (final IViewReference ref : openRefs) {
                    if (primary.equals(ref.getId())) {
                        // Every open instance of the primary is hidden, whatever its secondary id.
                        // purgeViewPlaceholders then removes what is left of it in the model.
                        page.hideView(ref);
                    }
                }
            }
            LayoutViewRestoreHelper.purgeViewPlaceholders(modelService, mWindow, primary);
        }
    }

    /**
     * Matches exactly one hard-coded view id. A null argument returns false, because equals is
     * called on the literal.
     */
    static boolean isDuplicableView(final String primaryId) {
        return "com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView".equals(primaryId);
    }

    /**
     * Detaches every placeholder in the window whose id has primaryId as its primary part. It also
     * detaches every MPart that is a direct child of a stack in the active perspective and whose
     * id has the same primary part.
     */
    static void purgeViewPlaceholders(final EModelService modelService, final MWindow mWindow,
            final String primaryId) {
        // The loop iterates over a copy of the list, so removing placeholders from their parents
        // cannot disturb it.
        for (final MPlaceholder ph : new ArrayList<>(
                modelService.findElements(mWindow, null, MPlaceholder.class, null))) {
            final String id = ph.getElementId();
            if (id == null) {
                continue;
            }
            String primary = id;
            final int colon = id.indexOf(':');
            if (colon > 0) {
                primary = id.substring(0, colon);
            }
            if (!primaryId.equals(primary)) {
                continue;
            }
            // The placeholder is unrendered and its parent's selection is cleared before it is
            // detached, so the parent never keeps a selected element that is no longer one of its
            // children.
            ph.setToBeRendered(false);
            final MElementContainer<MUIElement> parent = ph.getParent();
            if (parent != null) {
                if (parent.getSelectedElement() == ph) {
                    parent.setSelectedElement(null);
                }
                parent.getChildren().remove(ph);
            }
        }
        // Parts are purged only in the active perspective. With no active perspective,
        // placeholders are still removed but parts are left in place.
        final MPerspective perspective = modelService.getActivePerspective(mWindow);
        if (perspective == null) {
            return;
        }
        for (final MPartStack stack : modelService.findElements(perspective, null, MPartStack.class, null)) {
            // Only direct MPart children are handled here, because placeholders were already
            // removed window-wide above.
            for (final MUIElement child : new ArrayList<>(stack.getChildren())) {
                if (!(child instanceof MPart)) {
                    continue;
                }
                final MPart part = (MPart) child;
                final String partId = part.getElementId();
                if (partId == null) {
                    continue;
                }
                String primary = partId;
                final int colon = partId.indexOf(':');
                if (colon > 0) {
                    primary = partId.substring(0, colon);
                }
                if (!primaryId.equals(primary)) {
                    continue;
                }
                part.setToBeRendered(false);
                if (stack.getSelectedElement() == part) {
                    stack.setSelectedElement(null);
                }
                stack.getChildren().remove(part);
            }
        }
    }

    /**
     * Closes open views that are not part of the saved layout.
     *
     * @param page the workbench page to close views in
     * @param windowMem the XMLMemento containing the saved layout data
     */
    static void closeViewsNotInSavedLayout(final WorkbenchPage page, final XMLMemento windowMem) {
        final Map<String, List<String>> savedSecondariesByPrimary =
                LayoutViewRestoreHelper.extractSavedViewSecondariesByPrimary(windowMem);
        // If the memento has no page/views ids, no view is closed at all.
        if (savedSecondariesByPrimary.isEmpty()) {
            return;
        }

        final IViewReference[] refs = page.getViewReferences();
        if (refs == null) {
            return;
        }

        // Groups the open references by primary id. Each group is then matched against that
        // primary's saved secondaries.
        final Map<String, List<IViewReference>> openByPrimary = new HashMap<>();
        for (final IViewReference ref : refs) {
            openByPrimary.computeIfAbsent(ref.getId(), k -> new ArrayList<>()).add(ref);
        }

        for (final Map.Entry<String, List<IViewReference>> entry : openByPrimary.entrySet()) {
            final String primary = entry.getKey();
            final List<IViewReference> openRefs = entry.getValue();
            final List<String> savedSecondaries = savedSecondariesByPrimary.get(primary);
            // When a primary is absent from the saved layout, every open instance of it is hidden.
            if (savedSecondaries == null) {
                for (final IViewReference ref : openRefs) {
                    page.hideView(ref);
                }
                continue;
            }

            // claimed[i] marks openRefs[i] as matched. Each saved secondary first claims an
            // unclaimed reference with an equal secondary id, and otherwise claims the first
            // unclaimed reference. For example, with saved ["2"] and open secondaries
            // ["1","2","3"], index 1 is claimed, and "1" and "3" are hidden.
            final boolean[] claimed = new boolean[openRefs.size()];
            for (final String savedSecondary : savedSecondaries) {
                int match = LayoutViewRestoreHelper.indexOfUnclaimedSecondary(openRefs, claimed, savedSecondary);
                if (match < 0) {
                    match = LayoutViewRestoreHelper.indexOfFirstUnclaimed(claimed);
                }
                if (match >= 0) {
                    claimed[match] = true;
                }
            }
            // The number of references kept equals the smaller of the open count and the saved
            // count. Unclaimed references are hidden.
            for (int i = 0; i < openRefs.size(); i++) {
                if (!claimed[i]) {
                    final IViewReference extra = openRefs.get(i);
                    page.hideView(extra);
                }
            }
        }
    }

    /**
     * After restore, removes view tabs beyond the ones listed in the saved
     * layout, clears transient and unsaved named view stacks, collapses empty
     * stacks and dedupes the remaining placeholders.
     *
     * @param win the workbench window to prune extra view stack tabs for
     * @param page the workbench page to prune extra view stack tabs for
     * @param windowMem the XMLMemento containing the saved layout data
     */
    static void pruneExtraViewStackTabs(final WorkbenchWindow win,
            final WorkbenchPage page, final XMLMemento windowMem) {
        final Map<String, List<String>> savedByPrimary = LayoutViewRestoreHelper.extractSavedViewSecondariesByPrimary(windowMem);
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return;
        }
        final MPerspective perspective = modelService.getActivePerspective(mWindow);
        if (perspective == null) {
            return;
        }
        // The saved stack ids are used twice: to decide which named stacks to clear, and as the
        // protection set for the final collapse.
        final Set<String> savedStackIds = LayoutViewRestoreHelper.extractSavedViewStackElementIds(windowMem);

        // Only rendered placeholders with an element id are grouped, keyed by the part of the id
        // before the first colon.
        final Map<String, List<MPlaceholder>> placeholdersByPrimary = new HashMap<>();
        for (final MPlaceholder ph : modelService.findElements(
                mWindow, null, MPlaceholder.class, null)) {
            final String elementId = ph.getElementId();
            if (elementId == null || !ph.isToBeRendered()) {
                continue;
            }
            String primary = elementId;
            final int colon = elementId.indexOf(':');
            if (colon > 0) {
                primary = elementId.substring(0, colon);
            }
            placeholdersByPrimary.computeIfAbsent(primary, k -> new ArrayList<>()).add(ph);
        }

        for (final Map.Entry<String, List<MPlaceholder>> entry : placeholdersByPrimary.entrySet()) {
            final String primary = entry.getKey();
            final List<String> savedSecondaries = savedByPrimary.get(primary);
            // Primaries that are neither saved nor layout-managed are left alone. A primary that
            // is layout-managed but not saved gets an allowance of 0, so all of its tabs are
            // removed.
            if (savedSecondaries == null && !LayoutViewRestoreHelper.isLayoutManagedViewPrimary(primary)) {
                continue;
            }
            // The allowance is the number of saved entries. For example, saved secondaries [null,
            // "2"] allow two tabs, so three rendered tabs trigger pruning and two are kept.
            final int allowed = savedSecondaries == null ? 0 : savedSecondaries.size();
            final List<MPlaceholder> tabs = entry.getValue();
            if (tabs.size() <= allowed) {
                continue;
            }

            // keep marks the tabs to retain. Each saved secondary keeps an unkept tab whose
            // resolved secondary is equal to it, and otherwise falls back to
            // indexOfPreferredViewTab. A null saved secondary always takes the fallback.
            final boolean[] keep = new boolean[tabs.size()];
            if (savedSecondaries != null) {
                for (final String savedSecondary : savedSecondaries) {
                    int match = -1;
                    if (savedSecondary != null) {
                        for (int i = 0; i < tabs.size(); i++) {
                            if (!keep[i]
                                    && savedSecondary.equals(
                                            LayoutModelHelper.resolvePlaceholderSecondaryId(tabs.get(i)))) {
                                match = i;
                                break;
                            }
                        }
                    }
                    if (match < 0) {
                        match = LayoutViewRestoreHelper.indexOfPreferredViewTab(tabs, keep);
                    }
                    if (match >= 0) {
                        keep[match] = true;
                    }
                }
            }

            for (int i = 0; i < tabs.size(); i++) {
                if (keep[i]) {
                    continue;
                }
                final MPlaceholder tab = tabs.get(i);
                final String secondary = LayoutModelHelper.resolvePlaceholderSecondaryId(tab);
                // Several placeholders can resolve to the same secondary id and
                // thus the same IViewReference. Only hide the view when no kept
                // tab still uses it.
                boolean secondaryStillKept = false;
                for (int j = 0; j < tabs.size(); j++) {
                    if (keep[j] && Objects.equals(secondary,
                            LayoutModelHelper.resolvePlaceholderSecondaryId(tabs.get(j)))) {
                        secondaryStillKept = true;
                        break;
                    }
                }
                // With a null page, the tab is still removed from the model but no view is hidden.
                if (page != null && !secondaryStillKept) {
                    final IViewReference ref = page.findViewReference(primary, secondary);
                    if (ref != null) {
                        page.hideView(ref);
                    }
                }
                // The tab is unrendered and the parent's selection cleared before it is detached,
                // as in purgeViewPlaceholders.
                tab.setToBeRendered(false);
                final MElementContainer<MUIElement> parent = tab.getParent();
                if (parent != null) {
                    if (parent.getSelectedElement() == tab) {
                        parent.setSelectedElement(null);
                    }
                    parent.getChildren().remove(tab);
                }
            }
        }

        // Clears and hides every stack outside the editor area whose id ends with "MStack" but is
        // not a saved stack id, and every transient stack. The saved ids are the suffixes after
        // "ViewStack@" in the memento, so they are compared with the stack's raw element id.
        for (final MPartStack stack : modelService.findElements(perspective, null, MPartStack.class, null)) {
            if (LayoutModelHelper.isInsideEditorArea(stack)) {
                continue;
            }
            final String stackId = stack.getElementId();
            final boolean namedUnsaved = stackId != null
                    && stackId.endsWith("MStack")
                    && !savedStackIds.contains(stackId);
            final boolean transientStack = LayoutViewRestoreHelper.isTransientViewStack(stack);
            if (!namedUnsaved && !transientStack) {
                continue;
            }
            LayoutViewRestoreHelper.clearViewStackChildren(stack, page);
            stack.setToBeRendered(false);
            // Hidden stacks get both toBeRendered and visible set to false.
            stack.setVisible(false);
        }

        // The order is: hide empty transient stacks, then hide other empty stacks except saved
        // ones, then merge duplicate placeholders left over from pruning.
        LayoutViewRestoreHelper.collapseEmptyAnonymousViewStacks(win, perspective, modelService);
        LayoutViewRestoreHelper.collapseEmptyViewStacks(win, savedStackIds);
        LayoutViewRestoreHelper.dedupeViewPlaceholders(win);
    }

    /**
     * A stack counts as transient when its id is null, empty or starts with "PartStack@". A null
     * stack is not transient.
     */
    static boolean isTransientViewStack(final MPartStack stack) {
        if (stack == null) {
            return false;
        }
        final String stackId = stack.getElementId();
        return stackId == null || stackId.isEmpty() || stackId.startsWith("PartStack@");
    }

    static boolean isLayoutManagedViewPrimary(final String primary) {
        // Returns true when the id contains ".views.". A null id returns false.
        return primary != null && (primary.contains(".views.") || primary.contains(".advanced.views."));
    }

    /**
     * Picks an unkept tab in this order: the first one outside the editor area whose ref's current
     * shared ref is that tab, then the first one outside the editor area, then the first unkept
     * tab anywhere. It returns -1 when every tab is kept. For example, if tab 0 is in the editor
     * area, tab 1 is outside, and tab 2 is the shared-ref anchor, it returns 2.
     */
    static int indexOfPreferredViewTab(final List<MPlaceholder> tabs, final boolean[] keep) {
        int fallback = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (keep[i]) {
                continue;
            }
            if (fallback < 0) {
                fallback = i;
            }
            final MPlaceholder tab = tabs.get(i);
            if (LayoutModelHelper.isInsideEditorArea(tab)) {
                continue;
            }
            final MUIElement ref = tab.getRef();
            if (ref != null && ref.getCurSharedRef() == tab) {
                return i;
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            if (!keep[i] && !LayoutModelHelper.isInsideEditorArea(tabs.get(i))) {
                return i;
            }
        }
        return fallback;
    }

    static void clearViewStackChildren(final MPartStack stack, final WorkbenchPage page) {
        // For each child whose view id resolves, the matching view reference is hidden and the
        // child is unrendered and detached. Children with no resolvable id stay in the stack.
        for (final MUIElement child : new ArrayList<>(stack.getChildren())) {
            final String viewId = LayoutModelHelper.resolveViewIdFromPlaceholder(child);
            if (viewId == null) {
                continue;
            }
            String primary = viewId;
            String secondary = null;
            final int colon = viewId.indexOf(':');
            // The secondary id comes from the text after the colon when there is one, and
            // otherwise from the tab itself through resolveViewTabSecondary.
            if (colon > 0) {
                primary = viewId.substring(0, colon);
                secondary = viewId.substring(colon + 1);
            } else {
                secondary = LayoutViewRestoreHelper.resolveViewTabSecondary(child);
            }
            if (page != null) {
                final IViewReference ref = page.findViewReference(primary, secondary);
                if (ref != null) {
                    page.hideView(ref);
                }
            }
            child.setToBeRendered(false);
            if (stack.getSelectedElement() == child) {
                stack.setSelectedElement(null);
            }
            stack.getChildren().remove(child);
        }
    }

    /**
     * Hides empty, rendered <em>transient</em> (anonymous or
     * {@code PartStack@...}) view stacks outside the editor area.
     */
    static void collapseEmptyAnonymousViewStacks(final WorkbenchWindow win,
            final MPerspective perspective, final EModelService modelService) {
        // Works like collapseEmptyViewStacks, but limited to transient stacks and with no
        // protection set. The shell is relaid out only if something changed.
        boolean changed = false;
        for (final MPartStack stack : modelService.findElements(perspective, null, MPartStack.class, null)) {
            if (LayoutModelHelper.isInsideEditorArea(stack) || !stack.isToBeRendered()
                    || !LayoutViewRestoreHelper.isTransientViewStack(stack)) {
                continue;
            }
            boolean hasRenderableChild = false;
            for (final MStackElement child : stack.getChildren()) {
                if (child.isToBeRendered()) {
                    hasRenderableChild = true;
                    break;
                }
            }
            if (!hasRenderableChild) {
                stack.setToBeRendered(false);
                changed = true;
            }
        }
        if (changed) {
            LayoutModelHelper.forceShellRelayout(win);
        }
    }

    /**
     * Returns the stable {@code ViewStack@...} element ids referenced by saved
     * view folders in the layout memento.
     */
    static Set<String> extractSavedViewStackElementIds(final XMLMemento windowMem) {
        // Returns an empty set when there is no main window memento or it has no info children.
        final Set<String> ids = new HashSet<>();
        final IMemento mainWindow = LayoutModelHelper.getMainWindowMemento(windowMem);
        if (mainWindow == null) {
            return ids;
        }
        final IMemento[] infos = mainWindow.getChildren("info");
        if (infos == null) {
            return ids;
        }
        for (final IMemento info : infos) {
            if (!LayoutModelHelper.isViewFolderInfo(info)) {
                continue;
            }
            final String partKey = info.getString("part");
            if (partKey == null) {
                continue;
            }
            // Only normalized part keys that start with "ViewStack@", and whose suffix passes
            // looksLikeViewStackElementId, contribute that suffix to the set.
            final String normalized = LayoutModelHelper.normalizeSavedPartKey(partKey);
            if (normalized.startsWith("ViewStack@")) {
                final String suffix = normalized.substring("ViewStack@".length());
                if (LayoutModelHelper.looksLikeViewStackElementId(suffix)) {
                    ids.add(suffix);
                }
            }
        }
        return ids;
    }

    /**
     * Placeholders are resolved through LayoutModelHelper. Parts use their persisted "secondaryId"
     * state first, then the text after the first colon in their element id. Any other element, or
     * a part with neither, gives null.
     */
    static String resolveViewTabSecondary(final MUIElement tab) {
        if (tab instanceof MPlaceholder) {
            final MPlaceholder placeholder = (MPlaceholder) tab;
            return LayoutModelHelper.resolvePlaceholderSecondaryId(placeholder);
        }
        if (tab instanceof MPart) {
            final MPart part = (MPart) tab;
            final String secondary = part.getPersistedState().get("secondaryId");
            if (secondary != null) {
                return secondary;
            }
            final String partId = part.getElementId();
            if (partId != null) {
                final int colon = partId.indexOf(':');
                if (colon > 0) {
                    return partId.substring(colon + 1);
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty map if any of the page, views or view sections is missing. Blank ids are
     * skipped.
     */
    static Map<String, List<String>> extractSavedViewSecondariesByPrimary(final XMLMemento windowMem) {
        final Map<String, List<String>> byPrimary = new HashMap<>();
        final IMemento pageMem = windowMem.getChild("page");
        if (pageMem == null) {
            return byPrimary;
        }
        final IMemento viewsMem = pageMem.getChild("views");
        if (viewsMem == null) {
            return byPrimary;
        }
        final IMemento[] views = viewsMem.getChildren("view");
        if (views == null) {
            return byPrimary;
        }
        for (final IMemento viewMem : views) {
            final String rawId = viewMem.getString("id");
            if (rawId == null || rawId.isEmpty()) {
                continue;
            }
            String primary = rawId;
            String secondary = null;
            final int colon = rawId.indexOf(':');
            if (colon > 0) {
                primary = rawId.substring(0, colon);
                secondary = rawId.substring(colon + 1);
            }
            // An id with no colon adds null, and duplicates are kept in memento order, so the list
            // length counts the saved instances. For example, "a.View" and "a.View:2" give
            // {a.View: [null, "2"]}.
            byPrimary.computeIfAbsent(primary, k -> new ArrayList<>()).add(secondary);
        }
        return byPrimary;
    }

    static int indexOfUnclaimedSecondary(final List<IViewReference> refs, final boolean[] claimed,
            final String secondary) {
        // A null secondary never matches, so the caller falls back to the first unclaimed
        // reference.
        if (secondary == null) {
            return -1;
        }
        for (int i = 0; i < refs.size(); i++) {
            if (!claimed[i] && secondary.equals(refs.get(i).getSecondaryId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when every slot is claimed or the array is empty.
     */
    static int indexOfFirstUnclaimed(final boolean[] claimed) {
        for (int i = 0; i < claimed.length; i++) {
            if (!claimed[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Re-opens the views listed in the saved memento's {@code page/views}
     * section. A saved view that already has a rendered placeholder in the
     * live model is kept; otherwise it is shown again. Views that fail to
     * initialize are logged and skipped.
     */
    static void restoreViews(final WorkbenchPage page, final XMLMemento windowMem) throws WorkbenchException {
        // Missing page, views or view sections end the restore silently, with no view shown.
        final IMemento pageMem = windowMem.getChild("page");
        if (pageMem == null) {
            return;
        }
        final IMemento viewsMem = pageMem.getChild("views");
        if (viewsMem == null) {
            return;
        }

        final IMemento[] views = viewsMem.getChildren("view");
        if (views == null) {
            return;
        }

        for (final IMemento viewMem : views) {
            final String rawId = viewMem.getString("id");
            if (rawId == null || rawId.isEmpty()) {
                continue;
            }

            String viewId = rawId;
            String secondaryId = null;
            final int colon = rawId.indexOf(':');
            if (colon > 0) {
                viewId = rawId.substring(0, colon);
                secondaryId = rawId.substring(colon + 1);
            }

            // There are four cases. A reference with a rendered placeholder is kept. A rendered
            // placeholder with no reference is kept without showing the view. A reference with no
            // rendered placeholder is hidden and shown again. A view with neither is shown.
            final IViewReference existingRef = page.findViewReference(viewId, secondaryId);
            final MPlaceholder renderedPh = LayoutViewRestoreHelper.findRenderedViewPlaceholder(page, rawId);
            if (existingRef != null && renderedPh != null) {
                LayoutViewRestoreHelper.ensureViewPlaceholderRendered(page, rawId);
                continue;
            }

            if (existingRef == null && renderedPh != null) {
                LayoutViewRestoreHelper.ensureViewPlaceholderRendered(page, rawId);
                continue;
            }

            if (existingRef != null && renderedPh == null) {
                // The existing reference is closed first, so the following showView opens the view
                // again instead of reusing a reference that has no rendered placeholder.
                page.hideView(existingRef);
            }

            try {
                // VIEW_VISIBLE makes the view visible without activating it. A PartInitException
                // is logged and the loop moves on to the next saved view.
                page.showView(viewId, secondaryId, IWorkbenchPage.VIEW_VISIBLE);
            } catch (PartInitException e) {
                logger.warn("Could not restore view '{}' from saved layout.", rawId, e);
            }

            // This runs even when showView failed. It renders the placeholder and its stack if
            // such a placeholder exists.
            LayoutViewRestoreHelper.ensureViewPlaceholderRendered(page, rawId);
        }
    }

    /**
     * Returns null unless the page's window is a WorkbenchWindow with a model service and a model,
     * and the placeholder found for the raw id is rendered.
     */
    static MPlaceholder findRenderedViewPlaceholder(final WorkbenchPage page, final String rawViewId) {
        final IWorkbenchWindow workbenchWindow = page.getWorkbenchWindow();
        if (!(workbenchWindow instanceof WorkbenchWindow)) {
            return null;
        }
        final WorkbenchWindow win = (WorkbenchWindow) workbenchWindow;
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return null;
        }
        final MPlaceholder placeholder = LayoutModelHelper.findOpenViewPlaceholder(
                modelService, mWindow, rawViewId);
        return placeholder != null && placeholder.isToBeRendered() ? placeholder : null;
    }

    /**
     * Acts only on a placeholder that is found but unrendered. If its parent is an MPartStack,
     * that stack is also rendered and made visible, and the placeholder is selected when the stack
     * has no selection. Other kinds of parent are left unchanged.
     */
    static void ensureViewPlaceholderRendered(final WorkbenchPage page, final String rawViewId) {
        final IWorkbenchWindow workbenchWindow = page.getWorkbenchWindow();
        if (!(workbenchWindow instanceof WorkbenchWindow)) {
            return;
        }
        final WorkbenchWindow win = (WorkbenchWindow) workbenchWindow;
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return;
        }
        final MPlaceholder placeholder = LayoutModelHelper.findOpenViewPlaceholder(
                modelService, mWindow, rawViewId);
        if (placeholder == null || placeholder.isToBeRendered()) {
            return;
        }
        placeholder.setToBeRendered(true);
        placeholder.setVisible(true);
        final Object parent = placeholder.getParent();
        if (parent instanceof MPartStack) {
            final MPartStack stack = (MPartStack) parent;
            stack.setToBeRendered(true);
            stack.setVisible(true);
            if (stack.getSelectedElement() == null) {
                stack.setSelectedElement(placeholder);
            }
        }
    }

    /**
     * Moves the placeholders of saved open views into the stacks mapped from
     * the saved layout tree, making those stacks and placeholders rendered.
     *
     * @param win the workbench window to move view placeholders for
     * @param windowMem the XMLMemento containing the saved layout data
     */
    static void moveViewPlaceholders(final WorkbenchWindow win, final XMLMemento windowMem) {
        final IMemento mainWindow = LayoutModelHelper.getMainWindowMemento(windowMem);
        if (mainWindow == null) {
            return;
        }
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return;
        }

        // The saved view keys decide both which folders are mapped and which view ids count as
        // open.
        final Set<String> savedViewIds = LayoutModelHelper.extractSavedViewKeys(windowMem);
        final Map<String, MPartStack> folderStacks = mapFolderStacksFromSavedTree(
                mainWindow, modelService, mWindow, savedViewIds);

        for (final Map.Entry<String, MPartStack> entry : folderStacks.entrySet()) {
            final String viewId = entry.getKey();
            if (!LayoutModelHelper.isOpenViewId(viewId, savedViewIds)) {
                continue;
            }
            final MPartStack targetStack = entry.getValue();
            // The active perspective is looked up for each entry. When it has a root sash, the
            // target stack is attached to it before being rendered.
            final MPerspective perspective = modelService.getActivePerspective(mWindow);
            final MPartSashContainer rootSash = LayoutModelHelper.findPerspectiveRootSash(perspective);
            if (rootSash != null) {
                LayoutRestoreHelper.ensureStackAttachedToPerspectiveSash(targetStack, rootSash, perspective);
            }
            if (!targetStack.isToBeRendered()) {
                targetStack.setToBeRendered(true);
                targetStack.setVisible(true);
            }

            // A placeholder is looked up anywhere in the window first, then in the target stack by
            // base id. Views with neither are skipped.
            MPlaceholder placeholder = LayoutModelHelper.findOpenViewPlaceholder(
                    modelService, mWindow, viewId);
            if (placeholder == null) {
                placeholder = LayoutViewRestoreHelper.findPlaceholderInStack(targetStack, viewId);
            }
            if (placeholder == null) {
                continue;
            }

            // Stale unrendered placeholders with the same base id are removed from the target
            // before the kept placeholder is moved in.
            LayoutViewRestoreHelper.removeStaleUnrenderedPlaceholders(targetStack, viewId, placeholder);

            if (!placeholder.isToBeRendered()) {
                placeholder.setToBeRendered(true);
                placeholder.setVisible(true);
            }
            // The cast to Object allows an identity comparison between a container and a stack
            // typed with different generics. A move detaches the placeholder from its old parent
            // and appends it at the end of the target.
            if ((Object) placeholder.getParent() != targetStack) {
                final MElementContainer<?> oldParent = placeholder.getParent();
                if (oldParent != null) {
                    oldParent.getChildren().remove(placeholder);
                }
                targetStack.getChildren().add(placeholder);
            }
            targetStack.setToBeRendered(true);
            targetStack.setVisible(true);
            // Each mapped view becomes its stack's selection in turn. Entries come from a HashMap,
            // so when several views share a stack, which one stays selected does not follow the
            // memento order.
            targetStack.setSelectedElement(placeholder);

            // Pointing the part's current shared ref at this placeholder makes the shared part
            // appear in the target stack.
            final MUIElement ref = placeholder.getRef();
            if (ref != null && ref.getCurSharedRef() != placeholder) {
                ref.setCurSharedRef(placeholder);
            }
        }
    }

    /**
     * Compares the base id with each placeholder's full element id, so placeholders whose ids
     * carry a ":secondary" part never match. Returns the first match in child order, or null.
     */
    static MPlaceholder findPlaceholderInStack(final MPartStack stack, final String viewId) {
        if (stack == null || viewId == null) {
            return null;
        }
        String baseId = viewId;
        final int colon = viewId.indexOf(':');
        if (colon > 0) {
            baseId = viewId.substring(0, colon);
        }
        for (final MUIElement child : stack.getChildren()) {
            if (child instanceof MPlaceholder) {
                final MPlaceholder placeholder = (MPlaceholder) child;
                if (baseId.equals(placeholder.getElementId())) {
                    return placeholder;
                }
            }
        }
        return null;
    }

    /**
     * Removes other placeholders in the target stack with the same base view
     * id that are not rendered, keeping {@code keep}.
     */
    static void removeStaleUnrenderedPlaceholders(final MPartStack targetStack, final String viewId,
            final MPlaceholder keep) {
        // Removes only unrendered placeholders whose id equals the base id exactly. Rendered ones
        // and keep stay in the stack.
        if (targetStack == null || viewId == null) {
            return;
        }
        String baseId = viewId;
        final int colon = viewId.indexOf(':');
        if (colon > 0) {
            baseId = viewId.substring(0, colon);
        }
        for (final MUIElement child : new ArrayList<>(targetStack.getChildren())) {
            if (!(child instanceof MPlaceholder)) {
                continue;
            }
            final MPlaceholder placeholder = (MPlaceholder) child;
            if (placeholder == keep || !baseId.equals(placeholder.getElementId())) {
                continue;
            }
            if (placeholder.isToBeRendered()) {
                continue;
            }
            if (targetStack.getSelectedElement() == placeholder) {
                targetStack.setSelectedElement(null);
            }
            targetStack.getChildren().remove(placeholder);
        }
    }

    /**
     * Removes duplicate view placeholders that share the same part or the
     * same {@code elementId|secondaryId} key. Keeps the shared-ref anchor, or
     * otherwise the first rendered placeholder.
     *
     * @param win the workbench window to dedupe view placeholders for
     */
    static void dedupeViewPlaceholders(final WorkbenchWindow win) {
        final EModelService modelService = win.getWorkbench().getService(EModelService.class);
        final MWindow mWindow = win.getModel();
        if (modelService == null || mWindow == null) {
            return;
        }

        // Group placeholders both by their shared part and by view key, so
        // placeholders pointing at the same part are collapsed as well as
        // those with the same element id and secondary id.
        final Map<MPart, List<MPlaceholder>> bySharedPart = new HashMap<>();
        final Map<String, List<MPlaceholder>> byViewKey = new HashMap<>();
        // Only placeholders whose ref is an MPart are grouped, and each one goes into both maps.
        // Keys join the element id and the secondary id with "|". For example, "a.View" with
        // secondary "2" gives "a.View|2", and a null secondary gives "a.View|null".
        for (final MPlaceholder ph : modelService.findElements(
                mWindow, null, MPlaceholder.class, null)) {
            final MUIElement ref = ph.getRef();
            if (ref instanceof MPart) {
                final MPart part = (MPart) ref;
                bySharedPart.computeIfAbsent(part, k -> new ArrayList<>()).add(ph);
                final String secondary = LayoutModelHelper.resolvePlaceholderSecondaryId(ph);
                byViewKey.computeIfAbsent(ph.getElementId() + "|" + secondary,
                        k -> new ArrayList<>()).add(ph);
            }
        }

        // Groups that share a part are collapsed first. The view-key groups are collapsed
        // afterwards on the placeholders that remain.
        for (final List<MPlaceholder> dups : bySharedPart.values()) {
            LayoutViewRestoreHelper.collapseDuplicatePlaceholders(dups);
        }
        for (final List<MPlaceholder> dups : byViewKey.values()) {
            LayoutViewRestoreHelper.collapseDuplicatePlaceholders(dups);
        }
    }

    /** Keeps one placeholder from {@code dups} (same view ref or secondary id). */
    static void collapseDuplicatePlaceholders(final List<MPlaceholder> dups) {
        // A group with fewer than two placeholders is left unchanged.
        if (dups == null || dups.size() < 2) {
            return;
        }

        // The keeper is the placeholder that its ref holds as the current shared ref. Failing
        // that, it is the first rendered one. If neither exists, nothing is removed and all the
        // unrendered duplicates stay.
        MPlaceholder keeper = null;
        for (final MPlaceholder ph : dups) {
            final MUIElement ref = ph.getRef();
            if (ref != null && ref.getCurSharedRef() == ph) {
                keeper = ph;
                break;
            }
        }
        if (keeper == null) {
            for (final MPlaceholder ph : dups) {
                if (ph.isToBeRendered()) {
                    keeper = ph;
                    break;
                }
            }
        }
        if (keeper == null) {
            return;
        }

        for (final MPlaceholder ph : dups) {
            if (ph == keeper) {
                continue;
            }
            if (ph.isToBeRendered()) {
                ph.setToBeRendered(false);
            }
            final MElementContainer<MUIElement> parent = ph.getParent();
            if (parent != null) {
                if (parent.getSelectedElement() == ph) {
                    // If a removed duplicate was selected, the selection moves to the keeper when
                    // both share a parent, and is cleared otherwise.
                    parent.setSelectedElement(parent == keeper.getParent() ? keeper : null);
                }
                parent.getChildren().remove(ph);
            }
        }
        // The keeper becomes its part's current shared ref, so the part renders in the keeper's
        // stack.
        final MUIElement ref = keeper.getRef();
        if (ref != null && ref.getCurSharedRef() != keeper) {
            ref.setCurSharedRef(keeper);
        }
    }

    /**
     * Maps each saved open view id to the registered stack of its saved view
     * folder, preferring stacks named after the view and single-view folders.
     */
    static Map<String, MPartStack> mapFolderStacksFromSavedTree(final IMemento mainWindow,
            final EModelService modelService, final MWindow mWindow, final Set<String> savedViewIds) {
        // claimScore holds the best score that has won each view so far. A score is 3 when the
        // stack id equals the view id plus "MStack", 2 when the folder holds exactly one view, and
        // 1 otherwise. A later info entry replaces an earlier one unless its score is strictly
        // lower, so ties go to the later entry.
        final Map<String, MPartStack> result = new HashMap<>();
        final Map<String, Integer> claimScore = new HashMap<>();

        final IMemento[] infos = mainWindow.getChildren("info");
        if (infos == null) {
            return result;
        }
        // Infos are pre-filtered by LayoutRestoreHelper, then each one is checked again as a view
        // folder.
        for (final IMemento info : LayoutRestoreHelper.filterViewFolderInfos(infos, savedViewIds)) {
            if (!LayoutModelHelper.isViewFolderInfo(info)) {
                continue;
            }
            final String partKey = info.getString("part");
            // Target stacks come from the registered-stack lookup by the saved part key. Keys with
            // no registered stack are skipped.
            final MPartStack targetStack = LayoutRestoreHelper.lookupRegisteredStack(partKey);
            if (targetStack == null) {
                continue;
            }
            final Set<String> folderViews = LayoutModelHelper.extractSavedViewIds(info);
            int score = folderViews.size() == 1 ? 2 : 1;
            final String stackId = targetStack.getElementId();
            for (final String viewId : folderViews) {
                if (!LayoutModelHelper.isOpenViewId(viewId, savedViewIds)) {
                    continue;
                }
                // For example, a view that sits in a three-view folder (score 1) and also alone in
                // another folder (score 2) maps to the single-view folder. A stack named after the
                // view scores 3 and wins over both.
                final int viewScore = (viewId + "MStack").equals(stackId) ? 3 : score;
                final Integer prior = claimScore.get(viewId);
                if (prior != null && viewScore < prior) {
                    continue;
                }
                result.put(viewId, targetStack);
                claimScore.put(viewId, viewScore);
            }
        }
        return result;
    }

}
