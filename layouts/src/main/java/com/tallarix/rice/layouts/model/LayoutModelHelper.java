/*
 * Static helpers that translate between the e4 application model of a workbench window and the
 * legacy IMemento layout format. They find the editor area, sash containers, stacks and view
 * placeholders in a window model; build string part keys for stacks and sashes; turn the integer
 * weights e4 keeps in containerData into legacy ratio attributes; and read view ids, part keys and
 * the main window section back out of saved mementos. normalizeSavedPartKey rewrites legacy saved
 * keys into the same ViewStack@ and EditorStack@ form that resolvePartKey builds. No method writes
 * any field, so calls can come in any order.
 */
package com.tallarix.rice.layouts.model;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.XMLMemento;

/**
 * Package-private stateless helpers for converting between Eclipse e4 models
 * and the legacy IMemento representation (string normalisation, element
 * lookups, memento plumbing).
 *
 */
final class LayoutModelHelper {

    /**
     * Private so the class cannot be instantiated.
     */
    private LayoutModelHelper() {
        // static utility
    }

    /**
     * Compact data carrier for sash layout metrics.
     */
    static final class SashMetrics {

        /**
         * Share of the two weights taken by the left child, left / (left + right); readSashMetrics
         * fills it together with the two weights below, which it always keeps positive.
         */
        float ratio;
        int ratioLeft;
        int ratioRight;
    }

    /**
     * Element and attribute names of the legacy coolbar memento format.
     */
    static final String TAG_COOLBAR_LAYOUT = "coolbarLayout"; //$NON-NLS-1$
    static final String TAG_COOL_ITEM = "coolItem"; //$NON-NLS-1$
    static final String ATTR_ITEM_TYPE = "itemType"; //$NON-NLS-1$
    static final String TYPE_TOOLBAR_CONTRIBUTION = "typeToolBarContribution"; //$NON-NLS-1$
    /**
     * Part key of the primary editor stack, also the fallback answer of resolveEditorStackKey and
     * normalizeSavedPartKey; resolvePartKey returns the same text as a literal.
     */
    static final String WORKBOOK_DEFAULT = "DefaultEditorWorkbook"; //$NON-NLS-1$
    static final String MAIN_TOOLBAR_ID = "org.eclipse.ui.main.toolbar"; //$NON-NLS-1$
    /**
     * Id searched by findEditorArea and the part key resolvePartKey gives the editor area.
     */
    static final String EDITOR_AREA_ID = "org.eclipse.ui.editorss"; //$NON-NLS-1$
    static final String PRIMARY_DATA_STACK_ID = "org.eclipse.e4.primaryDataStack"; //$NON-NLS-1$
    /**
     * Fully qualified legacy prefixes that normalizeSavedPartKey strips down to ViewStack@ and
     * EditorStack@.
     */
    static final String LEGACY_VIEW_STACK_PREFIX = "org.eclipse.ui.internal.ViewStack@"; //$NON-NLS-1$
    static final String LEGACY_EDITOR_STACK_PREFIX = "org.eclipse.ui.internal.EditorStack@"; //$NON-NLS-1$

    /**
     * Returns the new child typed as XMLMemento, so the caller can keep using XMLMemento methods;
     * if the parent's createChild produced another IMemento type, the cast would throw
     * ClassCastException.
     */
    static XMLMemento createXmlChild(XMLMemento parent, String type)
    {
            return (XMLMemento) parent.createChild(type);
    }

    /**
     * Walks up the parent chain and answers true on the first MArea ancestor of any id. The
     * element itself is not tested, so an MArea passed in counts only if another MArea contains
     * it.
     */
    static boolean isInsideEditorArea(org.eclipse.e4.ui.model.application.ui.MUIElement element) {

            org.eclipse.e4.ui.model.application.ui.MElementContainer<?> parent = element.getParent();
            while (parent != null) {
                    if (parent instanceof org.eclipse.e4.ui.model.application.ui.advanced.MArea) {
                            return true;
                    }
                    parent = parent.getParent();
            }
            return false;
    }

    /**
     * Forces the workbench window shell to re-layout its widget tree, once
     * immediately and once more asynchronously.
     */
    static void forceShellRelayout(org.eclipse.ui.internal.WorkbenchWindow win) {

            org.eclipse.swt.widgets.Shell shell = win.getShell();
            // A missing or disposed shell is skipped, since layout on a disposed widget throws.
            if (shell == null || shell.isDisposed()) {
                    return;
            }
            // changed=true and all=true make SWT drop cached sizes and lay out every descendant,
            // not only the shell's direct children.
            shell.layout(true, true);
            // Queue a second pass.
            shell.getDisplay().asyncExec(() -> {
                    // asyncExec runs this later on the UI thread, by which time the shell may be
                    // gone, so disposal is checked again.
                    if (!shell.isDisposed()) {
                            shell.layout(true, true);
                    }
            });
    }

    /**
     * Maps an e4 toolbar element id to the cool item id legacy mementos use; null or empty gives
     * null. Rules are tried in order: one exact id, then a prefix, then any id containing both
     * "graphnav" and "toolbar", so an id that fits both the prefix and the graphnav rule gets the
     * prefix target.
     */
    static String resolveLegacyCoolItemId(String e4ElementId) {

            if (e4ElementId == null || e4ElementId.isEmpty()) {
                    return null;
            }
            if ("com.tallarix.rice.dashboardsuite.toolbar.main".equals(e4ElementId)) {
                    return "com.tallarix.dashboard.toolbar.main";
            }
            if (e4ElementId.startsWith("com.tallarix.nk.rice.toolbar")) {
                    return "com.tallarix.nk.rice.toolbar";
            }
            if (e4ElementId.contains("graphnav") && e4ElementId.contains("toolbar")) {
                    return "com.tallarix.rice.graphnav.toolbar";
            }
            // Unknown e4 id - kept as is.
            return e4ElementId;
    }

    /**
     * Matches either the exact id or, for "base:secondary", the base alone: "a.b:2" is open when
     * the set holds "a.b". The reverse does not hold, so a bare "a.b" does not match an entry
     * "a.b:2". A leading colon (idx 0) is not split, so ":x" only matches exactly.
     */
    static boolean isOpenViewId(String viewId, java.util.Set<String> openViewIds) {

            if (viewId == null || openViewIds == null || openViewIds.isEmpty()) {
                    return false;
            }
            if (openViewIds.contains(viewId)) {
                    return true;
            }
            // A "<viewId>:<secondaryId>" ref also matches its open base view id.
            int idx = viewId.indexOf(':');
            if (idx > 0) {
                    return openViewIds.contains(viewId.substring(0, idx));
            }
            return false;
    }

    /**
     * The search is depth first, so the result can sit deep inside the perspective's first child
     * even when a later child is itself a sash; it is not guaranteed to be a direct child.
     */
    static MPartSashContainer findPerspectiveRootSash(MPerspective perspective) {

            // First sash container found below the perspective.
            return findFirstSashContainer(perspective);
    }

    /**
     * The editor area itself is never returned; only its descendants are searched. Each child is
     * tested directly and then searched fully before the next sibling is looked at. A null area
     * returns null.
     */
    static MPartSashContainer findEditorAreaSash(MArea editorArea) {

            // MArea may have an implicit sash container child.
            if (editorArea instanceof org.eclipse.e4.ui.model.application.ui.MElementContainer) {
                    // Assigning without a cast shows MArea is itself an element container, so the
                    // instanceof test above only filters out null.
                    org.eclipse.e4.ui.model.application.ui.MElementContainer<?> container = editorArea;
                    for (org.eclipse.e4.ui.model.application.ui.MUIElement child : container.getChildren()) {
                            if (child instanceof MPartSashContainer) {
                                    return (MPartSashContainer) child;
                            }
                            // Or the child itself might contain one.
                            MPartSashContainer found = findFirstSashContainer(child);
                            if (found != null) {
                                    return found;
                            }
                    }
            }
            return null;
    }

    /**
     * Depth-first, pre-order search: the root itself wins if it is a sash, otherwise children are
     * searched in list order and the first hit in the first matching subtree is returned. A null
     * root or a non-container leaf gives null.
     */
    static MPartSashContainer findFirstSashContainer(org.eclipse.e4.ui.model.application.ui.MUIElement root) {

            if (root instanceof MPartSashContainer) {
                    return (MPartSashContainer) root;
            }
            if (root instanceof org.eclipse.e4.ui.model.application.ui.MElementContainer) {
                    org.eclipse.e4.ui.model.application.ui.MElementContainer<?> container = (org.eclipse.e4.ui.model.application.ui.MElementContainer<?>) root;
                    for (org.eclipse.e4.ui.model.application.ui.MUIElement child : container.getChildren()) {
                            MPartSashContainer found = findFirstSashContainer(child);
                            if (found != null) {
                                    return found;
                            }
                    }
            }
            return null;
    }

    /**
     * Returns null when either argument is null or no MArea with EDITOR_AREA_ID exists in the
     * window.
     */
    static MArea findEditorArea(org.eclipse.e4.ui.workbench.modeling.EModelService modelService, MWindow mWindow) {

            if (modelService == null || mWindow == null) {
                    return null;
            }
            // Plain find first.
            org.eclipse.e4.ui.model.application.ui.MUIElement legacyEditorArea = modelService
                            .find(EDITOR_AREA_ID, mWindow);
            // The plain find can return a non-area element with the same id, for example a
            // placeholder, in which case the typed search below is needed.
            if (legacyEditorArea instanceof MArea) {
                    return (MArea) legacyEditorArea;
            }
            // Fall back to searching all areas with that id in the window.
            java.util.List<MArea> areas = modelService.findElements(mWindow, EDITOR_AREA_ID, MArea.class, null);
            // With several matching areas, the first one the model service lists is taken.
            if (!areas.isEmpty()) {
                    return areas.get(0);
            }
            return null;
    }

    /**
     * Builds the key a sash child is known by, checked in order: the editor area, or a placeholder
     * referring to an MArea, gives EDITOR_AREA_ID; a view stack gives "ViewStack@<id>"; the
     * primary data stack gives the default workbook key; any other stack gives "EditorStack@<id>";
     * a nested sash gives "SashContainer@<hash>"; anything else, such as a part or a view
     * placeholder, gives null. Because the view test runs before the primary data stack test, a
     * primary stack holding a view placeholder is keyed as a view stack.
     */
    static String resolvePartKey(MPartSashContainerElement child, org.eclipse.e4.ui.workbench.modeling.EModelService modelService) {

            // && binds tighter than ||, so getRef is only read when the child is a placeholder.
            if (child instanceof MArea || child instanceof MPlaceholder && ((MPlaceholder) child).getRef() instanceof MArea) {
                    return EDITOR_AREA_ID;
            }
            if (child instanceof MPartStack) {
                    MPartStack stack = (MPartStack) child;
                    // Stacks without an element id are keyed by identity hash.
                    if (isViewStack(stack)) {
                            String id = stack.getElementId();
                            if (id == null || id.isEmpty()) {
                                    // A stack without an id, with identity hash 0x1a2b, gets
                                    // "ViewStack@1a2b". Such keys hold only for this object in
                                    // this run, so a rebuilt model gets different keys.
                                    id = Integer.toHexString(System.identityHashCode(stack));
                            }
                            return "ViewStack@" + id; //$NON-NLS-1$
                    }
                    String stackId = stack.getElementId();
                    if (PRIMARY_DATA_STACK_ID.equals(stackId)) {
                            return "DefaultEditorWorkbook"; //$NON-NLS-1$
                    }
                    if (stackId == null || stackId.isEmpty()) {
                            stackId = Integer.toHexString(System.identityHashCode(stack));
                    }
                    return "EditorStack@" + stackId; //$NON-NLS-1$
            }
            if (child instanceof MPartSashContainer) {
                    // Nested sash - keyed by identity hash.
                    return "SashContainer@" + Integer.toHexString(System.identityHashCode(child)); //$NON-NLS-1$
            }
            return null;
    }

    // ==================================================================================
    //   Sash ratio/weight translation
    // ==================================================================================
    // Legacy mementos store a sash as @ratio (float) plus @ratioLeft / @ratioRight (int);
    // E4 keeps integer weights in each child's containerData.


    static void writeSashAttributes(XMLMemento infoMem, MPartSashContainer sash, int childIndex) {
            // Writes the metrics for the boundary between child childIndex-1 and child childIndex;
            // when readSashMetrics gives null (first child, a sash with one child, or an index out
            // of range), the memento is left unchanged.
            SashMetrics metrics = readSashMetrics(sash, childIndex);
            if (metrics == null) {
                    return;
            }
            infoMem.putFloat("ratio", metrics.ratio); //$NON-NLS-1$
            infoMem.putInteger("ratioLeft", metrics.ratioLeft); //$NON-NLS-1$
            infoMem.putInteger("ratioRight", metrics.ratioRight); //$NON-NLS-1$
    }

    /**
     * Reads the integer weights of the children on each side of one boundary and turns them into
     * legacy ratio metrics with both weights positive. Example: weights "300" and "700" at index 1
     * give ratioLeft 300, ratioRight 700 and ratio 0.3.
     */
    static SashMetrics readSashMetrics(MPartSashContainer sash, int childIndex) {
            java.util.List<org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement> children = sash
                            .getChildren();
            // Valid indexes are 1 to size-1, since index 0 has no left neighbour.
            if (children.size() <= 1 || childIndex <= 0 || childIndex >= children.size()) {
                    return null;
            }
            int leftWeight = weightOfElement(children.get(childIndex - 1));
            int rightWeight = weightOfElement(children.get(childIndex));
            // Fall back to the parent sash's own containerData if the children carry none.
            if (leftWeight <= 0 && rightWeight <= 0) {
                    String sashData = sash.getContainerData();
                    if (sashData != null && !sashData.isEmpty()) {
                            try {
                                    // On a parse failure leftWeight keeps the child's value of
                                    // zero or below, so the 1/1 default applies.
                                    leftWeight = Integer.parseInt(sashData.trim());
                            } catch (NumberFormatException e) {
                            }
                    }
            }
            // Still nothing useful - default to 1/1.
            if (leftWeight <= 0 && rightWeight <= 0) {
                    leftWeight = 1;
                    rightWeight = 1;
            } else if (leftWeight <= 0) {
                    leftWeight = rightWeight;
            } else if (rightWeight <= 0) {
                    rightWeight = leftWeight;
            }
            SashMetrics metrics = new SashMetrics();
            metrics.ratioLeft = leftWeight;
            metrics.ratioRight = rightWeight;
            // Each weight is cast to float before dividing; integer division would give 0 for any
            // left weight smaller than the total.
            metrics.ratio = (float) leftWeight / (float) (leftWeight + rightWeight);
            return metrics;
    }

    /**
     * Returns the containerData parsed as an int after trimming, so "  250 " gives 250. Null
     * element, null data or text that is not an integer, such as "25%", gives 0, which
     * readSashMetrics treats as missing.
     */
    static int weightOfElement(org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement element) {

            if (element instanceof org.eclipse.e4.ui.model.application.ui.MUIElement) {
                    String data = element.getContainerData();
                    if (data != null) {
                            try {
                                    return Integer.parseInt(data.trim());
                            } catch (NumberFormatException e) {
                                    return 0;
                            }
                    }
            }
            return 0;
    }

    static int relationshipForSibling(MPartSashContainer sash, int index) {

            // The first child, or any index below zero, gets RIGHT whatever the sash orientation.
            if (index <= 0) {
                    return IPageLayout.RIGHT;
            }
            // Horizontal sashes place the sibling to the right, vertical ones below.
            if (sash.isHorizontal()) {
                    return IPageLayout.RIGHT;
            }
            return IPageLayout.BOTTOM;
    }

    /**
     * True as soon as any child is a placeholder or a part tagged "View". An empty stack gives
     * false, so resolvePartKey keys it as an editor stack.
     */
    static boolean isViewStack(MPartStack stack) {

            for (org.eclipse.e4.ui.model.application.ui.MUIElement child : stack.getChildren()) {
                    if (child instanceof org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder) {
                            return true;
                    }
                    if (child instanceof org.eclipse.e4.ui.model.application.ui.basic.MPart) {
                            org.eclipse.e4.ui.model.application.ui.basic.MPart part = (org.eclipse.e4.ui.model.application.ui.basic.MPart) child;
                            if (part.getTags().contains("View")) { //$NON-NLS-1$
                                    return true;
                            }
                    }
            }
            return false;
    }

    /**
     * Element id of a placeholder or part; any other element type, or null, gives null.
     */
    static String resolveViewIdFromPlaceholder(org.eclipse.e4.ui.model.application.ui.MUIElement element) {

            if (element instanceof org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder) {
                    org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder placeholder = (org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder) element;
                    return placeholder.getElementId();
            }
            if (element instanceof org.eclipse.e4.ui.model.application.ui.basic.MPart) {
                    org.eclipse.e4.ui.model.application.ui.basic.MPart part = (org.eclipse.e4.ui.model.application.ui.basic.MPart) element;
                    return part.getElementId();
            }
            return null;
    }

    // ==================================================================================
    //   Editor stack helpers
    // ==================================================================================

    static String resolveEditorStackKey(org.eclipse.ui.internal.WorkbenchWindow win, IEditorReference ref) {

            // Every path that fails to find a stack returns WORKBOOK_DEFAULT, and resolvePartKey
            // never gives null for a stack, so the result is never null. The model service comes
            // from the workbench, the editor's MPart is found next, and the nearest enclosing
            // MPartStack is keyed.
            org.eclipse.e4.ui.workbench.modeling.EModelService modelService = win
                    .getWorkbench().getService(org.eclipse.e4.ui.workbench.modeling.EModelService.class);
            MWindow mWindow = win.getModel();
            if (modelService == null || mWindow == null || ref == null) {
                    return WORKBOOK_DEFAULT;
            }
            MPart editorPart = findEditorMPart(modelService, mWindow, ref);
            if (editorPart == null) {
                    return WORKBOOK_DEFAULT;
            }
            org.eclipse.e4.ui.model.application.ui.MElementContainer parent = editorPart.getParent();
            // The editor's direct parent need not be the stack, so the chain is climbed until a
            // stack or the top is reached.
            while (parent != null && !(parent instanceof MPartStack)) {
                    parent = parent.getParent();
            }
            if (parent instanceof MPartStack) {
                    String key = resolvePartKey((MPartStack) parent, modelService);
                    return key != null ? key : WORKBOOK_DEFAULT;
            }
            return WORKBOOK_DEFAULT;
    }

    /**
     * The cast makes Java pick the general MPartSashContainerElement overload; without it this
     * more specific overload would call itself until the stack overflows.
     */
    static String resolvePartKey(MPartStack stack, org.eclipse.e4.ui.workbench.modeling.EModelService modelService) {

            return resolvePartKey((MPartSashContainerElement) stack, modelService);
    }

    /**
     * A WorkbenchPartReference gives its model part directly. Otherwise all parts in the window
     * are scanned in list order, and the first whose element id equals the reference id or whose
     * label text equals its title is returned, so an earlier part matching only by title beats a
     * later id match. No match gives null.
     */
    static MPart findEditorMPart(org.eclipse.e4.ui.workbench.modeling.EModelService modelService,
                    MWindow mWindow, IEditorReference ref) {

            if (ref instanceof org.eclipse.ui.internal.WorkbenchPartReference) {
                    // the editor's own part: editors of one type share an id and a title
                    return ((org.eclipse.ui.internal.WorkbenchPartReference) ref).getModel();
            }
            java.util.List<MPart> parts = modelService.findElements(mWindow, null, MPart.class, null);
            for (MPart part : parts) {
                    String elementId = part.getElementId();
                    if (elementId != null && elementId.equals(ref.getId())) {
                            return part;
                    }
                    Object label = part.getLabel();
                    if (label != null && ref.getTitle() != null && ref.getTitle().equals(label.toString())) {
                            return part;
                    }
            }
            return null;
    }

    // ==================================================================================
    //   E4 -> LEGACY translation helpers
    // ==================================================================================


    /**
     * True for element ids that look like a view stack id (ending with "MStack" or
     * containing a dot).
     */
    static boolean looksLikeViewStackElementId(String suffix) {

            if (suffix == null || suffix.isEmpty()) {
                    return false;
            }
            if (suffix.endsWith("MStack")) { //$NON-NLS-1$
                    return true;
            }
            if (suffix.indexOf('.') >= 0) {
                    return true;
            }
            return false;
    }

    /**
     * True only for the editor-stack/workbook partKey formats, modern and legacy.
     */
    static boolean isEditorStackPartKey(String part) {
            // Both the normalised and the fully qualified legacy form are accepted, so the result
            // is the same before or after normalizeSavedPartKey; the legacy form needs its own
            // test because it does not start with "EditorStack@".
            return part != null
                    && ("DefaultEditorWorkbook".equals(part) //$NON-NLS-1$
                                    || part.startsWith("EditorStack@") //$NON-NLS-1$
                                    || part.startsWith("org.eclipse.ui.internal.EditorStack@")); //$NON-NLS-1$
    }

    /** True when a saved info child memento represents a view folder. */
    static boolean isViewFolderInfo(IMemento info) {
            // Either sign counts, so an info with folder="false" is still a folder if it has a
            // folder child.
            Boolean folder = info.getBoolean("folder"); //$NON-NLS-1$
            if (folder != null && folder.booleanValue()) {
                    return true;
            }
            return info.getChild("folder") != null; //$NON-NLS-1$
    }

    /**
     * View ids referenced by a saved stack info (direct page children plus nested
     * {@code <folder>} pages).
     */
    static java.util.Set<String> extractSavedViewIds(IMemento info) {
            // View ids come from each page's "content" attribute; pages without one are skipped
            // and the set removes duplicates. getChild reads only the first folder child, so pages
            // in any later folder are ignored.
            java.util.Set<String> ids = new java.util.HashSet<String>();
            collectSavedViewIdsFromPages(info.getChildren("page"), ids); //$NON-NLS-1$
            IMemento folder = info.getChild("folder"); //$NON-NLS-1$
            if (folder != null) {
                    collectSavedViewIdsFromPages(folder.getChildren("page"), ids); //$NON-NLS-1$
            }
            return ids;
    }

    /**
     * A null page array adds nothing.
     */
    static void collectSavedViewIdsFromPages(IMemento[] pages, java.util.Set<String> ids) {
            if (pages == null) {
                    return;
            }
            for (IMemento page : pages) {
                    String content = page.getString("content"); //$NON-NLS-1$
                    if (content != null) {
                            ids.add(content);
                    }
            }
    }

    /** View-id set referenced by the placeholders/parts inside a (view) MPartStack. */
    static java.util.Set<String> collectViewIdsInStack(MPartStack stack) {
            // Children that are neither placeholders nor parts, or that have no element id, add
            // nothing.
            java.util.Set<String> ids = new java.util.HashSet<String>();
            for (MUIElement child : stack.getChildren()) {
                    String viewId = resolveViewIdFromPlaceholder(child);
                    if (viewId != null) {
                            ids.add(viewId);
                    }
            }
            return ids;
    }

    // ==================================================================================
    //   Saved-layout merge helpers
    // ==================================================================================

    /**
     * Normalise a saved-layout partKey to the {@code ViewStack@<id>} /
     * {@code EditorStack@<id>} form, stripping the legacy fully-qualified prefix
     * ({@code org.eclipse.ui.internal.ViewStack@id}). A null key maps to the
     * default workbook.
     */
    static String normalizeSavedPartKey(String part) {
            // Example: "org.eclipse.ui.internal.ViewStack@3f2a" becomes "ViewStack@3f2a". Keys
            // already in the short form, and "DefaultEditorWorkbook", are returned unchanged.
            if (part == null) {
                    return WORKBOOK_DEFAULT;
            }
            if (part.startsWith(LEGACY_VIEW_STACK_PREFIX)) {
                    return "ViewStack@" + part.substring(LEGACY_VIEW_STACK_PREFIX.length()); //$NON-NLS-1$
            }
            if (part.startsWith(LEGACY_EDITOR_STACK_PREFIX)) {
                    return "EditorStack@" + part.substring(LEGACY_EDITOR_STACK_PREFIX.length()); //$NON-NLS-1$
            }
            return part;
    }

    /**
     * View ids listed in the saved layout's {@code <page>/<views>} section
     * (plus base ids, so a ref {@code <id>:<secondary>} also matches the bare id).
     */
    static java.util.Set<String> extractSavedViewKeys(XMLMemento windowMem) {

            // Returns an empty set, never null, when the page, views or view entries are missing.
            // Only the first page child is read, and entries with no or empty id are skipped.
            java.util.Set<String> keys = new java.util.HashSet<String>();
            IMemento pageMem = windowMem.getChild("page"); //$NON-NLS-1$
            if (pageMem == null) {
                    return keys;
            }
            IMemento viewsMem = pageMem.getChild("views"); //$NON-NLS-1$
            if (viewsMem == null) {
                    return keys;
            }
            IMemento[] views = viewsMem.getChildren("view"); //$NON-NLS-1$
            if (views == null) {
                    return keys;
            }
            for (IMemento viewMem : views) {
                    String rawId = viewMem.getString("id"); //$NON-NLS-1$
                    if (rawId == null || rawId.isEmpty()) {
                            continue;
                    }
                    keys.add(rawId);
                    int colon = rawId.indexOf(':');
                    // "a.b:2" adds both "a.b:2" and "a.b"; a colon at index 0 is not split.
                    if (colon > 0) {
                            keys.add(rawId.substring(0, colon));
                    }
            }
            return keys;
    }

    /**
     * The first source with a value wins. Example: no persisted secondaryId and part id "a.b:2"
     * give "2"; a part id with no colon, or starting with one, gives null.
     */
    static String resolvePlaceholderSecondaryId(org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder placeholder) {

            // The secondary id comes from the placeholder's persisted state, the referenced
            // part's persisted state, or the suffix of the part's element id.
            String secondary = placeholder.getPersistedState().get("secondaryId"); //$NON-NLS-1$
            if (secondary != null) {
                    return secondary;
            }
            org.eclipse.e4.ui.model.application.ui.MUIElement ref = placeholder.getRef();
            if (ref instanceof MPart) {
                    MPart part = (MPart) ref;
                    secondary = part.getPersistedState().get("secondaryId"); //$NON-NLS-1$
                    if (secondary != null) {
                            return secondary;
                    }
                    String partId = part.getElementId();
                    if (partId != null) {
                            int colon = partId.indexOf(':');
                            if (colon > 0) {
                                    return partId.substring(colon + 1);
                            }
                    }
            }
            return null;
    }

    /**
     * The {@code page/perspectives/perspective/layout/mainWindow} memento of a saved
     * window, or null when any step is missing.
     */
    static IMemento getMainWindowMemento(XMLMemento windowMem) {

            // getChild takes the first child of each type, so with several saved perspectives only
            // the first one's layout is read.
            IMemento pageMem = windowMem.getChild("page"); //$NON-NLS-1$
            if (pageMem == null) {
                    return null;
            }
            IMemento perspMem = pageMem.getChild("perspectives"); //$NON-NLS-1$
            if (perspMem == null) {
                    return null;
            }
            IMemento perspectiveMem = perspMem.getChild("perspective"); //$NON-NLS-1$
            if (perspectiveMem == null) {
                    return null;
            }
            IMemento layoutMem = perspectiveMem.getChild("layout"); //$NON-NLS-1$
            if (layoutMem == null) {
                    return null;
            }
            return layoutMem.getChild("mainWindow"); //$NON-NLS-1$
    }

    /**
     * Placeholder for a "<viewId>" or "<viewId>:<secondaryId>" view in the window.
     * A placeholder that is the current shared ref of its part wins outright;
     * otherwise rendered placeholders beat unrendered ones, and among rendered ones
     * a placeholder outside the editor area is preferred.
     */
    static MPlaceholder findOpenViewPlaceholder(EModelService modelService, MWindow mWindow, String viewId) {

            // Precondition: viewId is not null, since indexOf is called on it. The id is split at
            // its first colon into base id and requested secondary id.
            String baseId = viewId;
            String secondary = null;
            int colon = viewId.indexOf(':');
            if (colon > 0) {
                    baseId = viewId.substring(0, colon);
                    secondary = viewId.substring(colon + 1);
            }
            MPlaceholder renderedPrimary = null;
            MPlaceholder anyPrimary = null;
            MPlaceholder renderedSecondary = null;
            MPlaceholder anySecondary = null;
            // Placeholders are matched on the base id alone; the secondary id decides which of the
            // four candidates below each one can become.
            for (MPlaceholder placeholder : modelService.findElements(mWindow, null, MPlaceholder.class, null)) {
                    if (!baseId.equals(placeholder.getElementId())) {
                            continue;
                    }
                    String phSecondary = resolvePlaceholderSecondaryId(placeholder);
                    // When a secondary id is requested, placeholders with another or no secondary
                    // id are skipped.
                    if (secondary != null && !secondary.equals(phSecondary)) {
                            continue;
                    }
                    MUIElement ref = placeholder.getRef();
                    // The shared-ref shortcut applies to a bare request only for a placeholder
                    // without a secondary id, so a bare id never wins outright through a
                    // placeholder for "id:secondary".
                    if (ref != null && ref.getCurSharedRef() == placeholder && (secondary != null || phSecondary == null)) {
                            return placeholder;
                    }
                    if (phSecondary == null) {
                            // The first rendered placeholder is kept unless it sits in an editor
                            // area and this one does not, so a rendered placeholder outside the
                            // editor area, once found, is never replaced.
                            if (placeholder.isToBeRendered() && (renderedPrimary == null
                                            || isInsideEditorArea(renderedPrimary) && !isInsideEditorArea(placeholder))) {
                                    renderedPrimary = placeholder;
                            }
                            if (anyPrimary == null) {
                                    anyPrimary = placeholder;
                            }
                            continue;
                    }
                    if (placeholder.isToBeRendered() && (renderedSecondary == null
                                    || isInsideEditorArea(renderedSecondary) && !isInsideEditorArea(placeholder))) {
                            renderedSecondary = placeholder;
                    }
                    if (anySecondary == null) {
                            anySecondary = placeholder;
                    }
            }
            // A request with a secondary id only ever returns a placeholder with that secondary
            // id, or null.
            if (secondary != null) {
                    return renderedSecondary != null ? renderedSecondary : anySecondary;
            }
            // For a bare id the order is rendered primary, rendered secondary, any primary, any
            // secondary. Example: P1 with secondary "2" rendered and P2 with none not rendered; P1
            // is returned because rendering outranks the missing secondary id.
            if (renderedPrimary != null) {
                    return renderedPrimary;
            }
            if (renderedSecondary != null) {
                    return renderedSecondary;
            }
            if (anyPrimary != null) {
                    return anyPrimary;
            }
            return anySecondary;
    }

}
