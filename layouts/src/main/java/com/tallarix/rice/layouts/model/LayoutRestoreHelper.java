/*
 * Rebuilds a saved workbench window layout from an XML memento onto the live Eclipse 4 application
 * model. The perspective pass reads page/perspectives/perspective/layout/mainWindow to reapply
 * sash ratios and to map saved view folders onto live view stacks. The editor pass reads
 * page/editors/editorArea and reshapes the editor-area sash tree to match. Both passes record
 * saved part keys against live stacks in a thread-local map. openEditorsPerWorkbook reads that map
 * to move each reopened editor into its saved workbook stack, so the layout passes need to run
 * first on the same thread. No method here removes entries from the map. Separate helpers prune
 * empty editor stacks, collapse single-child sashes, restore the active part and folder tabs, and
 * reorder main toolbars.
 */
package com.tallarix.rice.layouts.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.MultiPartInitException;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Private restore logic for workbench layout save/restore operations.
 */
final class LayoutRestoreHelper {

	/**
	 * Holds only static helpers, so the constructor is private and never called.
	 */
	private LayoutRestoreHelper() {
	}
	
	/**
	 * Thread-local map of workbook key to MPartStack, shared between layout and editor restore passes.
	 */
	static final ThreadLocal<Map<String, MPartStack>> WORKBOOK_STACKS =
			ThreadLocal.withInitial(HashMap::new);
	
	/**
	 * Removes empty editor stacks and collapses single-child sashes in the active perspective.
	 */
	static void purgePerspectiveEditorDebris(WorkbenchWindow win, boolean includeEditorArea) {
		// The cleanup needs both the model service and the window model; if either is missing, the
		// method does nothing.
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		if (modelService == null || mWindow == null) {
			return;
		}
		MPerspective perspective = modelService.getActivePerspective(mWindow);
		if (perspective != null) {
			// The loop works on a copy because it removes from the live children list. Only direct
			// children of the perspective are checked here. View stacks and the primary data stack
			// are kept even when empty.
			for (MPartSashContainerElement child : new ArrayList<>(perspective.getChildren())) {
				if (child instanceof MPartStack) {
					MPartStack stack = (MPartStack) child;
					if (stack.getChildren().isEmpty()
							&& !LayoutModelHelper.isViewStack(stack)
							&& !"org.eclipse.e4.primaryDataStack".equals(stack.getElementId())) {
						perspective.getChildren().remove(stack);
					}
				}
			}
		}
		// Removing comes before flattening because removing empty stacks can leave a sash with one
		// child, which the flatten step then collapses. Example: a sash holding [emptyEditorStack,
		// viewStack] becomes [viewStack] and is replaced by viewStack.
		MPartSashContainer rootSash = LayoutModelHelper.findPerspectiveRootSash(perspective);
		if (rootSash != null) {
			removeEmptyEditorDebris(rootSash);
			flattenSingleChildSashes(rootSash);
		}
		// The editor area is passed as the host, so its own children are pruned and flattened. A
		// nested MArea is never entered by either pass.
		if (includeEditorArea) {
			MArea editorArea = LayoutModelHelper.findEditorArea(modelService, mWindow);
			if (editorArea != null) {
				removeEmptyEditorDebris(editorArea);
				flattenSingleChildSashes(editorArea);
			}
		}
	}
	
	/**
	 * Removes empty non-view stacks from a sash subtree.
	 */
	static void removeEmptyEditorDebris(MPartSashContainer host) {
		// The loop iterates a snapshot so that removing children during the walk cannot break it.
		// Areas and placeholders are skipped, so a shared editor area reached through a
		// placeholder is never touched from here.
		for (MPartSashContainerElement child : new ArrayList<>(host.getChildren())) {
			if (child instanceof MArea || child instanceof MPlaceholder) {
				continue;
			}
			if (child instanceof MPartStack) {
				MPartStack stack = (MPartStack) child;
				if (stack.getChildren().isEmpty()
						&& !LayoutModelHelper.isViewStack(stack)
						&& !"org.eclipse.e4.primaryDataStack".equals(stack.getElementId())) {
					// The host's selection is cleared before removal so the host does not keep
					// pointing at an element that is no longer its child. The stack is also marked
					// unrendered and invisible before it is detached.
					if (host.getSelectedElement() == stack) {
						host.setSelectedElement(null);
					}
					stack.setToBeRendered(false);
					stack.setVisible(false);
					host.getChildren().remove(stack);
				}
			} else if (child instanceof MPartSashContainer) {
				MPartSashContainer nested = (MPartSashContainer) child;
				// The recursion runs depth-first, so a nested sash that held only empty editor
				// stacks ends up empty and is removed in the same call. Example:
				// host>[sash>[emptyStack]] leaves host with no children.
				removeEmptyEditorDebris(nested);
				if (nested.getChildren().isEmpty()) {
					if (host.getSelectedElement() == nested) {
						host.setSelectedElement(null);
					}
					nested.setToBeRendered(false);
					nested.setVisible(false);
					host.getChildren().remove(nested);
				}
			}
		}
	}
	
	/**
	 * Collapses unrendered single-child sash containers into their parent.
	 */
	static void flattenSingleChildSashes(MPartSashContainer host) {
		// Only plain sash containers are handled; other elements and areas are left in place.
		for (MPartSashContainerElement child : new ArrayList<>(host.getChildren())) {
			if (!(child instanceof MPartSashContainer) || child instanceof MArea) {
				continue;
			}
			MPartSashContainer nested = (MPartSashContainer) child;
			// Children are flattened first (post-order), so chains collapse bottom-up. Example:
			// host>[A>[B>[stack]]]: B is replaced by stack inside A, then A, now holding only
			// stack, is replaced by stack inside host.
			flattenSingleChildSashes(nested);
			// Sashes that already have a widget are left alone. Only unrendered single-child
			// sashes are collapsed.
			if (nested.getChildren().size() != 1 || nested.getWidget() != null) {
				continue;
			}
			MPartSashContainerElement only = nested.getChildren().get(0);
			nested.getChildren().remove(only);
			// The promoted child takes over the sash's weight, so its share of the host stays the
			// same.
			only.setContainerData(nested.getContainerData());
			int at = host.getChildren().indexOf(nested);
			if (host.getSelectedElement() == nested) {
				host.setSelectedElement(null);
			}
			// Replacing at the same index keeps the order of the siblings.
			host.getChildren().set(at, only);
		}
	}
	
	/**
	 * Extracts editor mementos from the saved page memento.
	 */
	static IMemento[] extractEditorMementos(XMLMemento windowMem) {
		// Assumes the memento has page and editors children. Unlike hasLayoutTree, this method
		// does not check for null at each level.
		IMemento pageMem = windowMem.getChild("page");
		IMemento editorsMem = pageMem.getChild("editors");
		IMemento[] editors = editorsMem.getChildren("editor");
		// An empty array is returned instead of null, so callers can simply test the length.
		return editors != null ? editors : new IMemento[0];
	}
	
	/**
	 * Resolves which open-editor index should be activated during restore.
	 */
	static int resolveActivationIndex(IMemento[] editorMementos) {
		// The first memento flagged as activePart or focus wins. If none is flagged, the last
		// index is used. Example: three unflagged editors give 2, and an empty array gives 0.
		for (int i = 0; i < editorMementos.length; i++) {
			if ("true".equals(editorMementos[i].getString("activePart"))
					|| "true".equals(editorMementos[i].getString("focus"))) {
				return i;
			}
		}
		return editorMementos.length > 0 ? editorMementos.length - 1 : 0;
	}
	
	/**
	 * Returns true when the saved memento contains a perspective layout tree.
	 */
	static boolean hasLayoutTree(XMLMemento windowMem) {
		// Returns true only when every level page/perspectives/perspective/layout/mainWindow
		// exists. Only the first child of each name is examined.
		IMemento pageMem = windowMem.getChild("page");
		if (pageMem == null) {
			return false;
		}
		IMemento perspMem = pageMem.getChild("perspectives");
		if (perspMem == null) {
			return false;
		}
		IMemento perspective = perspMem.getChild("perspective");
		if (perspective == null) {
			return false;
		}
		IMemento layout = perspective.getChild("layout");
		return layout != null && layout.getChild("mainWindow") != null;
	}
	
	/**
	 * Restores the saved perspective layout tree (mainWindow + editorArea).
	 */
	static void restoreLayoutTree(WorkbenchWindow win, XMLMemento windowMem) {
		// Follows the same path as hasLayoutTree and returns silently at the first missing level.
		IMemento pageMem = windowMem.getChild("page");
		if (pageMem == null) {
			return;
		}
		IMemento perspMem = pageMem.getChild("perspectives");
		if (perspMem == null) {
			return;
		}
		IMemento perspectiveMem = perspMem.getChild("perspective");
		if (perspectiveMem == null) {
			return;
		}
		IMemento layoutMem = perspectiveMem.getChild("layout");
		if (layoutMem == null) {
			return;
		}
		IMemento mainWindow = layoutMem.getChild("mainWindow");
		if (mainWindow == null) {
			return;
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		if (modelService == null || mWindow == null) {
			return;
		}
		// The active perspective is the target of the whole restore; without one there is nothing
		// to apply the layout to.
		MPerspective live = modelService.getActivePerspective(mWindow);
		if (live == null) {
			return;
		}
		// The saved open-view keys are used to drop folders whose views are no longer open. The
		// main-window tree is applied before the editor area.
		Set<String> savedViewKeys = LayoutModelHelper.extractSavedViewKeys(windowMem);
		applyMainWindowTree(live, mainWindow, modelService, savedViewKeys);
		applyEditorAreaTree(win, windowMem, modelService);
	}
	
	/**
	 * Applies weights, ensures stacks, and maps view stacks from the saved mainWindow tree.
	 */
	static void applyMainWindowTree(
			MPerspective live,
			IMemento mainWindow,
			EModelService modelService,
			Set<String> savedViewIds) {
		// Without info children there is no saved tree, so the live layout stays as it is.
		IMemento[] infos = mainWindow.getChildren("info");
		if (infos == null || infos.length == 0) {
			return;
		}
		MPartSashContainer rootSash = LayoutModelHelper.findPerspectiveRootSash(live);
		if (rootSash == null) {
			return;
		}
		// Filtering happens before all three passes. A dropped folder therefore neither sets
		// ratios, nor causes a stack to be created, nor gets mapped.
		IMemento[] filteredInfos = filterViewFolderInfos(infos, savedViewIds);
		// The order matters. Ratios are applied to the existing tree, then stacks are topped up to
		// the saved folder count, and only then are folders mapped. The mapping's unused-index
		// fallback can pick the stacks the top-up just added.
		applySavedRatios(rootSash, filteredInfos, modelService);
		ensureViewStacksForSaved(rootSash, filteredInfos, modelService);
		mapViewStacksFromSaved(rootSash, filteredInfos, modelService, live);
	}
	
	/**
	 * Keeps view folders that hold at least one open view id; other folders are dropped.
	 */
	static IMemento[] filterViewFolderInfos(IMemento[] infos, Set<String> savedViewIds) {
		// A null or empty open-view set returns the input array unchanged, so nothing is filtered.
		if (infos == null || infos.length == 0 || savedViewIds == null || savedViewIds.isEmpty()) {
			return infos;
		}
		List<IMemento> kept = new ArrayList<>();
		for (IMemento info : infos) {
			// Infos that are not view folders are always kept. Example: with open views {b}, a
			// folder holding {a,b} is kept and a folder holding {c} is dropped.
			if (LayoutModelHelper.isViewFolderInfo(info)) {
				Set<String> folderViews = LayoutModelHelper.extractSavedViewIds(info);
				boolean anyOpen = false;
				for (String viewId : folderViews) {
					if (LayoutModelHelper.isOpenViewId(viewId, savedViewIds)) {
						anyOpen = true;
						break;
					}
				}
				if (anyOpen) {
					kept.add(info);
				}
			} else {
				kept.add(info);
			}
		}
		return kept.toArray(new IMemento[0]);
	}
	
	/**
	 * Prunes and restores the editor area sash tree when multiple editor stacks were saved.
	 */
	static void applyEditorAreaTree(
			WorkbenchWindow win,
			XMLMemento windowMem,
			EModelService modelService) {
		// pageMem is not checked for null here; restoreLayoutTree has already confirmed it exists
		// before calling.
		IMemento pageMem = windowMem.getChild("page");
		IMemento editorsMem = pageMem.getChild("editors");
		if (editorsMem == null) {
			return;
		}
		IMemento areaMem = editorsMem.getChild("editorArea");
		if (areaMem == null) {
			return;
		}
		IMemento[] infos = areaMem.getChildren("info");
		if (infos == null || infos.length == 0) {
			return;
		}
		MWindow mWindow = win.getModel();
		MArea editorArea = LayoutModelHelper.findEditorArea(modelService, mWindow);
		if (editorArea == null) {
			return;
		}
		// The saved tree keeps only sash containers and editor-stack infos. Its leaves are the
		// saved editor stacks in left-to-right order.
		SavedLayoutNode savedRoot = buildSavedEditorTree(infos);
		List<SavedLayoutNode> leaves = new ArrayList<>();
		collectSavedLeaves(savedRoot, leaves);
		// With fewer than two saved stacks the live area is not rebuilt. The primary stack is
		// registered under DefaultEditorWorkbook and under the single saved key, if there is one.
		if (leaves.size() < 2) {
			MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
			if (primary != null) {
				registerStackAliases("DefaultEditorWorkbook", primary);
				if (!leaves.isEmpty()) {
					registerStackAliases(leaves.get(0).partKey, primary);
				}
			}
			return;
		}
		rebuildEditorAreaFromSavedTree(editorArea, savedRoot, leaves, modelService, mWindow);
	}
	
	/**
	 * Parsed editor-area tree node from layout mementos.
	 */
	static final class SavedLayoutNode {
		/**
		 * Null for wrapper containers that buildSavedEditorTree creates itself; otherwise the
		 * saved part key.
		 */
		final String partKey;
		final boolean container;
		/**
		 * Null means no relationship has fixed the orientation yet. Readers treat null as
		 * horizontal.
		 */
		Boolean horizontal;
		/**
		 * Null for the current root.
		 */
		SavedLayoutNode parent;
		final List<SavedLayoutNode> children = new ArrayList<>();
		/**
		 * -1 means no saved weight. Readers substitute 5000 for any weight that is not positive.
		 */
		int weight = -1;
		
		SavedLayoutNode(String partKey, boolean container) {
			this.partKey = partKey;
			this.container = container;
		}
	}
	
	/**
	 * Builds a saved editor-area tree from page/editors/editorArea info mementos.
	 */
	static SavedLayoutNode buildSavedEditorTree(IMemento[] infos) {
		// byKey lets later infos find their relative by part key. A repeated key replaces the
		// earlier mapping, so later relatives attach to the newest node.
		Map<String, SavedLayoutNode> byKey = new HashMap<>();
		SavedLayoutNode root = null;
		// Set to the node just read when that node is a sash container, and null otherwise.
		SavedLayoutNode openContainer = null;
		for (IMemento info : infos) {
			String part = info.getString("part");
			if (part == null) {
				continue;
			}
			// Anything that is neither a sash container nor an editor stack, such as a view
			// folder, is skipped and takes no part in the tree.
			boolean container = part.startsWith("SashContainer@");
			if (!container && !LayoutModelHelper.isEditorStackPartKey(part)) {
				continue;
			}
			SavedLayoutNode node = new SavedLayoutNode(part, container);
			byKey.put(part, node);
			String relative = info.getString("relative");
			// The relative has to appear earlier in the array; a relative that has not been seen
			// yet counts as no relative.
			SavedLayoutNode relNode = relative != null ? byKey.get(relative) : null;
			// A parentless node becomes the root if it is the first node. If it directly follows a
			// container info, it becomes that container's child. Otherwise it is appended next to
			// the root.
			if (relNode == null) {
				if (root == null) {
					root = node;
				} else if (openContainer != null) {
					node.parent = openContainer;
					openContainer.children.add(node);
				} else {
					root = appendToSavedRoot(root, node);
				}
			} else {
				// Relationship codes: 1 = left, 2 = right, 3 = top, 4 = bottom.
				Integer relationship = info.getInteger("relationship");
				// A missing relationship counts as horizontal and placed after. Example:
				// relationship 3 (top) gives horizontal=false and before=true.
				boolean horizontal = relationship == null
						|| relationship.intValue() == IPageLayout.LEFT
						|| relationship.intValue() == IPageLayout.RIGHT;
				boolean before = relationship != null
						&& (relationship.intValue() == IPageLayout.LEFT || relationship.intValue() == IPageLayout.TOP);
				LayoutModelHelper.SashMetrics metrics = readSavedSashMetrics(info);
				root = insertSavedRelative(root, relNode, node, horizontal, before, metrics);
			}
			// Reset on every iteration. Because the child attached to a container is itself a
			// leaf, only the single info right after a container is attached this way.
			openContainer = container ? node : null;
		}
		return root;
	}
	
	/**
	 * Appends a node to the saved tree root when no relative is present.
	 */
	static SavedLayoutNode appendToSavedRoot(SavedLayoutNode root, SavedLayoutNode node) {
		// A leaf root is wrapped in a new horizontal container, which becomes the returned root. A
		// container root takes the node whatever its orientation.
		SavedLayoutNode host = root;
		if (!host.container) {
			SavedLayoutNode wrap = new SavedLayoutNode(null, true);
			wrap.horizontal = Boolean.TRUE;
			host.parent = wrap;
			wrap.children.add(host);
			host = wrap;
		}
		node.parent = host;
		host.children.add(node);
		return host;
	}
	
	/**
	 * Inserts a saved node next to its relative (nested sash when orientation changes).
	 */
	static SavedLayoutNode insertSavedRelative(
			SavedLayoutNode root,
			SavedLayoutNode relNode,
			SavedLayoutNode node,
			boolean horizontal,
			boolean before,
			LayoutModelHelper.SashMetrics metrics) {
		// relNode has no parent only when it is the current root.
		SavedLayoutNode parent = relNode.parent;
		// A parent whose orientation is still unknown adopts the orientation of the first
		// relationship placed inside it.
		if (parent != null && parent.horizontal == null) {
			parent.horizontal = horizontal;
		}
		// When relNode is the root or the orientation differs, relNode is wrapped in a new
		// container that takes over its weight. The wrapper sits in relNode's old slot, or becomes
		// the new root.
		if (parent == null || parent.horizontal.booleanValue() != horizontal) {
			SavedLayoutNode wrap = new SavedLayoutNode(null, true);
			wrap.horizontal = horizontal;
			wrap.weight = relNode.weight;
			relNode.weight = -1;
			if (parent != null) {
				int at = parent.children.indexOf(relNode);
				parent.children.set(at, wrap);
				wrap.parent = parent;
			} else {
				root = wrap;
			}
			relNode.parent = wrap;
			node.parent = wrap;
			wrap.children.add(relNode);
			// relNode is at index 0, so before puts node at 0 and after puts it at 1.
			wrap.children.add(before ? 0 : 1, node);
		} else {
			// With the same orientation, node is inserted right next to relNode in the existing
			// parent, with no new wrapper.
			int at = parent.children.indexOf(relNode);
			node.parent = parent;
			parent.children.add(before ? at : at + 1, node);
		}
		// ratioLeft goes to whichever of the pair ends up first, and ratioRight to the second.
		// Example: B placed left of A with ratioLeft=300 and ratioRight=700 gives B=300, A=700.
		// This overwrites any weight relNode had before.
		if (metrics != null) {
			SavedLayoutNode first = before ? node : relNode;
			SavedLayoutNode second = before ? relNode : node;
			first.weight = metrics.ratioLeft;
			second.weight = metrics.ratioRight;
		}
		return root;
	}
	
	/**
	 * Collects saved leaf nodes in depth-first order.
	 */
	static void collectSavedLeaves(SavedLayoutNode node, List<SavedLayoutNode> leaves) {
		// Leaves are collected depth-first and left to right. A container with no children adds
		// nothing.
		if (node == null) {
			return;
		}
		if (!node.container) {
			leaves.add(node);
			return;
		}
		for (SavedLayoutNode child : node.children) {
			collectSavedLeaves(child, leaves);
		}
	}
	
	/**
	 * Replaces the live editor-area tree with the saved shape when assignment succeeds.
	 */
	static void rebuildEditorAreaFromSavedTree(
			MArea editorArea,
			SavedLayoutNode savedRoot,
			List<SavedLayoutNode> leaves,
			EModelService modelService,
			MWindow mWindow) {
		// The primary stack is added even when it sits outside the editor area, so it can still be
		// assigned to a saved leaf.
		List<MPartStack> liveStacks = collectEditorStacks(editorArea);
		MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
		if (primary != null && !liveStacks.contains(primary)) {
			liveStacks.add(primary);
		}
		Map<SavedLayoutNode, MPartStack> assigned = new HashMap<>();
		Set<MPartStack> used = new HashSet<>();
		// The first pass takes exact id matches only, so a stack with an explicit id is not taken
		// by another leaf's fallback.
		for (SavedLayoutNode leaf : leaves) {
			MPartStack matched = matchEditorStackExact(liveStacks, leaf.partKey, used);
			if (matched != null) {
				assigned.put(leaf, matched);
				used.add(matched);
			}
		}
		// The second pass gives each unmatched leaf the unused primary stack, else the first
		// unused live stack, else a newly created stack. Every leaf ends up with its own distinct
		// stack. Example: leaves [Default, X] with one live primary stack: Default takes primary
		// exactly, and X gets a new stack.
		for (SavedLayoutNode leaf : leaves) {
			if (assigned.containsKey(leaf)) {
				continue;
			}
			MPartStack matched = null;
			if (primary != null && !used.contains(primary)) {
				matched = primary;
			}
			for (MPartStack stack : liveStacks) {
				if (matched != null) {
					break;
				}
				if (!used.contains(stack)) {
					matched = stack;
				}
			}
			if (matched == null) {
				matched = createEditorStackForKey(modelService, leaf.partKey);
			}
			assigned.put(leaf, matched);
			used.add(matched);
		}
		// If the area already holds exactly one child with the saved shape and the same assigned
		// stacks, only weights and aliases are applied and the model is not restructured.
		if (editorArea.getChildren().size() == 1
				&& liveElementMatchesSavedNode(
						editorArea.getChildren().get(0), savedRoot, assigned)) {
			applySavedWeights(editorArea.getChildren().get(0), savedRoot);
			for (Map.Entry<SavedLayoutNode, MPartStack> entry : assigned.entrySet()) {
				registerStackAliases(entry.getKey().partKey, entry.getValue());
			}
			if (primary != null && !WORKBOOK_STACKS.get().containsKey("DefaultEditorWorkbook")) {
				registerStackAliases("DefaultEditorWorkbook", primary);
			}
			return;
		}
		// Assigned stacks are detached from their current parents first. That frees them to be
		// reparented and keeps them out of the salvage step below.
		for (MPartStack stack : assigned.values()) {
			MElementContainer<MUIElement> parent = stack.getParent();
			if (parent != null) {
				if (parent.getSelectedElement() == stack) {
					parent.setSelectedElement(null);
				}
				parent.getChildren().remove(stack);
			}
		}
		// leaves has at least two entries on this path, so index 0 exists. The first leaf's stack
		// receives stray editors.
		MPartStack salvageTarget = assigned.get(leaves.get(0));
		// Old sashes hand their remaining editor parts to the salvage target and are then removed.
		// Empty non-view stacks are removed too, and any other child stays.
		for (MPartSashContainerElement child : new ArrayList<>(editorArea.getChildren())) {
			if (child instanceof MPartSashContainer && !(child instanceof MArea)) {
				MPartSashContainer oldSash = (MPartSashContainer) child;
				salvageLooseEditorParts(oldSash, salvageTarget);
				child.setToBeRendered(false);
				child.setVisible(false);
				editorArea.getChildren().remove(child);
			} else if (child instanceof MPartStack) {
				MPartStack stack = (MPartStack) child;
				if (!LayoutModelHelper.isViewStack(stack) && stack.getChildren().isEmpty()) {
					child.setToBeRendered(false);
					child.setVisible(false);
					editorArea.getChildren().remove(child);
				}
			}
		}
		// A null result means no leaf had a stack. In that case the area keeps only the children
		// that survived the cleanup.
		MPartSashContainerElement newRoot = buildLiveFromSavedNode(savedRoot, assigned, modelService);
		if (newRoot != null) {
			editorArea.getChildren().add(newRoot);
			MUIElement selected = editorArea.getSelectedElement();
			// The selection is pointed at the new root when it is empty or refers to a child that
			// was just removed.
			if (selected == null || !editorArea.getChildren().contains(selected)) {
				editorArea.setSelectedElement(newRoot);
			}
		}
		// Aliases are registered after reparenting. DefaultEditorWorkbook falls back to the
		// primary stack only when no saved leaf claimed that key.
		for (Map.Entry<SavedLayoutNode, MPartStack> entry : assigned.entrySet()) {
			registerStackAliases(entry.getKey().partKey, entry.getValue());
		}
		if (primary != null && !WORKBOOK_STACKS.get().containsKey("DefaultEditorWorkbook")) {
			registerStackAliases("DefaultEditorWorkbook", primary);
		}
	}
	
	/**
	 * Unwraps trivially nested sash wrappers for structural comparison.
	 */
	static MUIElement unwrapSingleChildSashes(MUIElement element) {
		// Descends through sashes that have exactly one child. It stops at an MArea, at a non-sash
		// element, or at a sash with zero or several children; an empty sash is returned as is.
		while (element instanceof MPartSashContainer
				&& !(element instanceof MArea)) {
			MPartSashContainer sash = (MPartSashContainer) element;
			if (sash.getChildren().size() != 1) {
				break;
			}
			element = sash.getChildren().get(0);
		}
		return element;
	}
	
	/**
	 * Returns true when the live subtree shape matches the saved node using assigned stacks.
	 */
	static boolean liveElementMatchesSavedNode(
			MUIElement element,
			SavedLayoutNode node,
			Map<SavedLayoutNode, MPartStack> assigned) {
		// A leaf matches only by identity with its assigned stack. A container needs the same
		// orientation (null meaning horizontal), the same child count, and every child matching in
		// order.
		element = unwrapSingleChildSashes(element);
		if (!node.container) {
			return element == assigned.get(node);
		}
		if (!(element instanceof MPartSashContainer) || element instanceof MArea) {
			return false;
		}
		MPartSashContainer sash = (MPartSashContainer) element;
		boolean savedHorizontal = node.horizontal == null || node.horizontal.booleanValue();
		if (sash.isHorizontal() != savedHorizontal) {
			return false;
		}
		List<MPartSashContainerElement> children = sash.getChildren();
		if (children.size() != node.children.size()) {
			return false;
		}
		for (int i = 0; i < children.size(); i++) {
			if (!liveElementMatchesSavedNode(children.get(i), node.children.get(i), assigned)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Applies saved weight hints to the live tree elements.
	 */
	static void applySavedWeights(MUIElement element, SavedLayoutNode node) {
		// Weights are stored as strings, with 5000 when none was saved. The element is only
		// written when its value differs.
		String weight = String.valueOf(node.weight > 0 ? node.weight : 5000);
		if (!weight.equals(element.getContainerData())) {
			element.setContainerData(weight);
		}
		if (node.container) {
			// The weight goes on the outer element, while the children are walked on the unwrapped
			// sash and paired by index. Extra children on either side are ignored.
			MUIElement unwrapped = unwrapSingleChildSashes(element);
			if (unwrapped instanceof MPartSashContainer) {
				MPartSashContainer sash = (MPartSashContainer) unwrapped;
				List<MPartSashContainerElement> children = sash.getChildren();
				for (int i = 0; i < children.size() && i < node.children.size(); i++) {
					applySavedWeights(children.get(i), node.children.get(i));
				}
			}
		}
	}
	
	/**
	 * Moves the children of every editor stack under a sash into the target stack.
	 */
	static void salvageLooseEditorParts(MPartSashContainer host, MPartStack target) {
		// Without a target nothing moves, so editors in old sashes stay where they are.
		if (target == null) {
			return;
		}
		// Each stack's children are copied first and then moved. They keep their order and are
		// appended after the target's existing children.
		for (MPartStack stack : collectEditorStacks(host)) {
			for (MStackElement element : new ArrayList<>(stack.getChildren())) {
				stack.getChildren().remove(element);
				target.getChildren().add(element);
			}
		}
	}
	
	/**
	 * Builds a live sub-tree from a saved node using the assigned stacks.
	 */
	static MPartSashContainerElement buildLiveFromSavedNode(
			SavedLayoutNode node,
			Map<SavedLayoutNode, MPartStack> assigned,
			EModelService modelService) {
		// A leaf with no assigned stack yields null and is dropped from its parent. Every returned
		// stack is made rendered and visible, with its saved weight.
		if (node == null) {
			return null;
		}
		if (!node.container) {
			MPartStack stack = assigned.get(node);
			if (stack == null) {
				return null;
			}
			stack.setToBeRendered(true);
			stack.setVisible(true);
			stack.setContainerData(String.valueOf(node.weight > 0 ? node.weight : 5000));
			return stack;
		}
		List<MPartSashContainerElement> built = new ArrayList<>();
		for (SavedLayoutNode child : node.children) {
			MPartSashContainerElement element = buildLiveFromSavedNode(child, assigned, modelService);
			if (element != null) {
				built.add(element);
			}
		}
		// A container with no buildable children yields null. A container with one child returns
		// that child carrying the container's weight, so no single-child sash is created.
		if (built.isEmpty()) {
			return null;
		}
		if (built.size() == 1) {
			built.get(0).setContainerData(String.valueOf(node.weight > 0 ? node.weight : 5000));
			return built.get(0);
		}
		// A new sash gets the saved orientation, with null treated as horizontal, and the
		// container's weight.
		MPartSashContainer sash = modelService.createModelElement(MPartSashContainer.class);
		sash.setToBeRendered(true);
		sash.setVisible(true);
		sash.setHorizontal(node.horizontal == null || node.horizontal.booleanValue());
		sash.setContainerData(String.valueOf(node.weight > 0 ? node.weight : 5000));
		for (MPartSashContainerElement element : built) {
			sash.getChildren().add(element);
		}
		return sash;
	}
	
	/**
	 * Creates a fresh editor stack for a saved partKey.
	 */
	static MPartStack createEditorStackForKey(EModelService modelService, String partKey) {
		MPartStack stack = modelService.createModelElement(MPartStack.class);
		stack.setToBeRendered(true);
		stack.setVisible(true);
		// The element id is the text after "EditorStack@" in the normalized key. Example:
		// "EditorStack@foo" gives id "foo". Any other key, or an empty suffix, leaves the id
		// unset.
		String normalized = LayoutModelHelper.normalizeSavedPartKey(partKey);
		if (normalized.startsWith("EditorStack@")) {
			String suffix = normalized.substring("EditorStack@".length());
			if (!suffix.isEmpty()) {
				stack.setElementId(suffix);
			}
		}
		return stack;
	}
	
	/**
	 * Counts saved editor-stack leaves for legacy restore.
	 */
	static int countEditorStackInfos(IMemento[] infos) {
		// A null array counts as zero. Each info whose part key is an editor-stack key counts
		// once.
		if (infos == null) {
			return 0;
		}
		int count = 0;
		for (IMemento info : infos) {
			if (LayoutModelHelper.isEditorStackPartKey(info.getString("part"))) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Ensures an editor-area sash exists for legacy multi-stack restore.
	 */
	static MPartSashContainer ensureEditorAreaSash(
			MArea editorArea,
			MWindow mWindow,
			EModelService modelService,
			IMemento[] infos) {
		// An existing sash is reused. A new one is created only when at least two editor stacks
		// were saved.
		MPartSashContainer sash = LayoutModelHelper.findEditorAreaSash(editorArea);
		if (sash != null) {
			return sash;
		}
		if (countEditorStackInfos(infos) < 2) {
			return null;
		}
		MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
		MPartSashContainer newSash = modelService.createModelElement(MPartSashContainer.class);
		newSash.setToBeRendered(true);
		newSash.setVisible(true);
		// The primary stack becomes the new sash's first child, so stacks added later land beside
		// it.
		if (primary != null) {
			MElementContainer<?> parent = primary.getParent();
			if (parent != null) {
				parent.getChildren().remove(primary);
			}
			newSash.getChildren().add(primary);
		}
		editorArea.getChildren().add(newSash);
		return newSash;
	}
	
	/**
	 * Applies horizontal vs vertical orientation from saved relationship metadata.
	 */
	static void applySashOrientationFromSaved(MPartSashContainer sash, IMemento[] infos) {
		if (sash == null || infos == null) {
			return;
		}
		// Only the first info with a relationship decides. Any code other than RIGHT makes the
		// sash vertical.
		for (IMemento info : infos) {
			Integer relationship = info.getInteger("relationship");
			if (relationship != null) {
				// Relationship code 2 places the folder to the right.
				sash.setHorizontal(relationship.intValue() == IPageLayout.RIGHT);
				return;
			}
		}
	}
	
	/**
	 * Applies saved sash ratios onto a live sash tree.
	 */
	static void applySavedRatios(
			MPartSashContainer liveSash,
			IMemento[] savedInfos,
			EModelService modelService) {
		// Each metric is stored under both the raw and the normalized key, so a live key in either
		// form finds it.
		Map<String, LayoutModelHelper.SashMetrics> metricsByPart = new HashMap<>();
		for (IMemento info : savedInfos) {
			String part = info.getString("part");
			if (part == null) {
				continue;
			}
			LayoutModelHelper.SashMetrics metrics = readSavedSashMetrics(info);
			if (metrics != null) {
				metricsByPart.put(part, metrics);
				metricsByPart.put(LayoutModelHelper.normalizeSavedPartKey(part), metrics);
			}
		}
		applyMetricsRecursive(liveSash, metricsByPart, modelService);
	}
	
	/**
	 * Reads sash metrics from a saved info memento, falling back to the plain ratio attribute.
	 */
	static LayoutModelHelper.SashMetrics readSavedSashMetrics(IMemento info) {
		// ratioLeft and ratioRight take precedence. Without a ratio, the ratio is derived from
		// them. Example: 300 and 700 give 0.3. Both zero give NaN, since float division does not
		// throw.
		Float ratio = info.getFloat("ratio");
		Integer ratioLeft = info.getInteger("ratioLeft");
		Integer ratioRight = info.getInteger("ratioRight");
		if (ratioLeft != null && ratioRight != null) {
			LayoutModelHelper.SashMetrics metrics = new LayoutModelHelper.SashMetrics();
			metrics.ratioLeft = ratioLeft.intValue();
			metrics.ratioRight = ratioRight.intValue();
			metrics.ratio = ratio != null
					? ratio.floatValue()
					: (float) metrics.ratioLeft / (metrics.ratioLeft + metrics.ratioRight);
			return metrics;
		}
		if (ratio != null) {
			LayoutModelHelper.SashMetrics metrics = new LayoutModelHelper.SashMetrics();
			metrics.ratio = ratio.floatValue();
			// A lone ratio is scaled to 1000 parts, each side at least 1. Example: 0.25 gives
			// 250/750, and 1.0 gives 1000/1.
			metrics.ratioLeft = Math.max(1, Math.round(ratio.floatValue() * 1000));
			metrics.ratioRight = Math.max(1, 1000 - metrics.ratioLeft);
			return metrics;
		}
		return null;
	}
	
	/**
	 * Recursively maps saved metrics onto live sash children.
	 */
	static void applyMetricsRecursive(
			MPartSashContainer sash,
			Map<String, LayoutModelHelper.SashMetrics> metricsByPart,
			EModelService modelService) {
		List<MPartSashContainerElement> children = sash.getChildren();
		for (int i = 0; i < children.size(); i++) {
			MPartSashContainerElement child = children.get(i);
			// Each child's key is looked up raw first, then normalized.
			String key = LayoutModelHelper.resolvePartKey(child, modelService);
			LayoutModelHelper.SashMetrics metrics = key != null ? metricsByPart.get(key) : null;
			if (metrics == null && key != null) {
				metrics = metricsByPart.get(LayoutModelHelper.normalizeSavedPartKey(key));
			}
			// A matching child at index i>0 sets ratioLeft on the previous sibling and ratioRight
			// on itself, so the first child never triggers a write. Example: if children 1 and 2
			// both match, child 1 first gets ratioRight, then ratioLeft from child 2.
			if (metrics != null && i > 0) {
				MPartSashContainerElement prior = children.get(i - 1);
				if (prior instanceof MUIElement) {
					prior.setContainerData(String.valueOf(metrics.ratioLeft));
				}
				if (child instanceof MUIElement) {
					child.setContainerData(String.valueOf(metrics.ratioRight));
				}
			}
			// Nested sashes are handled after their own weight may have been set by their parent's
			// pass.
			if (child instanceof MPartSashContainer) {
				applyMetricsRecursive((MPartSashContainer) child, metricsByPart, modelService);
			}
		}
	}
	
	/**
	 * Ensures enough view stacks exist for all saved view-folder infos.
	 */
	static void ensureViewStacksForSaved(
			MPartSashContainer liveSash,
			IMemento[] savedInfos,
			EModelService modelService) {
		// Counts the saved folder infos. New empty stacks are appended to the root sash until the
		// live count reaches that number; stacks are never removed.
		int savedCount = 0;
		for (IMemento info : savedInfos) {
			if (LayoutModelHelper.isViewFolderInfo(info)) {
				savedCount++;
			}
		}
		List<MPartStack> liveStacks = collectViewStacks(liveSash);
		while (liveStacks.size() < savedCount) {
			MPartStack stack = modelService.createModelElement(MPartStack.class);
			stack.setToBeRendered(true);
			stack.setVisible(true);
			liveSash.getChildren().add(stack);
			liveStacks.add(stack);
		}
	}
	
	/**
	 * Ensures enough editor stacks exist within a sash for legacy restore.
	 */
	static void ensureEditorStacksForSaved(
			MPartSashContainer liveSash,
			IMemento[] savedInfos,
			EModelService modelService) {
		// Works like ensureViewStacksForSaved, but counts editor-stack infos and live editor
		// stacks instead.
		int savedCount = 0;
		for (IMemento info : savedInfos) {
			String part = info.getString("part");
			if (LayoutModelHelper.isEditorStackPartKey(part)) {
				savedCount++;
			}
		}
		List<MPartStack> liveStacks = collectEditorStacks(liveSash);
		while (liveStacks.size() < savedCount) {
			MPartStack stack = modelService.createModelElement(MPartStack.class);
			stack.setToBeRendered(true);
			stack.setVisible(true);
			liveSash.getChildren().add(stack);
			liveStacks.add(stack);
		}
	}
	
	/**
	 * Maps saved view folder infos onto live view stacks.
	 */
	static void mapViewStacksFromSaved(
			MPartSashContainer liveSash,
			IMemento[] savedInfos,
			EModelService modelService,
			MPerspective perspective) {
		// The candidate list is built once. Stacks created by a later recreation step are not
		// added to it.
		List<MPartStack> liveViewStacks = collectViewStackCandidates(liveSash, modelService, perspective);
		Set<MPartStack> used = new HashSet<>();
		for (IMemento info : savedInfos) {
			if (!LayoutModelHelper.isViewFolderInfo(info)) {
				continue;
			}
			String partKey = info.getString("part");
			Set<String> savedViews = LayoutModelHelper.extractSavedViewIds(info);
			// Strategies are tried in order: part key, single-view home id, largest view overlap,
			// first unused candidate, then recreation from the key or the single view.
			MPartStack matched = matchViewStackByPartKey(partKey, modelService, perspective, used);
			if (matched == null) {
				matched = matchViewStackByHomeId(savedViews, modelService, perspective, used);
			}
			if (matched == null) {
				matched = matchViewStackByContent(liveViewStacks, info, used);
			}
			if (matched == null) {
				matched = matchViewStackByUnusedIndex(liveViewStacks, used);
			}
			if (matched == null) {
				matched = recreateMissingNamedViewStack(
						partKey, savedViews, liveSash, modelService, perspective);
			}
			// Only infos with a part key attach, register and mark their match as used. A match
			// found for a keyless info can be matched again by a later info.
			if (matched != null && partKey != null) {
				ensureStackAttachedToPerspectiveSash(matched, liveSash, perspective);
				registerStackAliases(partKey, matched);
				used.add(matched);
			}
		}
	}
	
	/**
	 * Recreates a single-view named stack when the live model omitted it.
	 */
	static MPartStack recreateMissingNamedViewStack(
			String partKey,
			Set<String> savedViews,
			MPartSashContainer liveSash,
			EModelService modelService,
			MPerspective perspective) {
		if (modelService == null || liveSash == null) {
			return null;
		}
		// Without a derivable id nothing is created, and the folder stays unmapped.
		String elementId = resolveNamedViewStackId(partKey, savedViews);
		if (elementId == null) {
			return null;
		}
		if (perspective != null) {
			// A stack with that id anywhere in the perspective is reused and moved under the root
			// sash instead of being duplicated.
			MUIElement existing = modelService.find(elementId, perspective);
			if (existing instanceof MPartStack) {
				MPartStack stack = (MPartStack) existing;
				ensureStackAttachedToPerspectiveSash(stack, liveSash, perspective);
				stack.setToBeRendered(true);
				stack.setVisible(true);
				return stack;
			}
		}
		// The new stack is empty apart from its id and is appended at the end of the root sash.
		MPartStack stack = modelService.createModelElement(MPartStack.class);
		stack.setElementId(elementId);
		stack.setToBeRendered(true);
		stack.setVisible(true);
		liveSash.getChildren().add(stack);
		return stack;
	}
	
	/**
	 * Ensures the stack lives under the perspective root sash, not under the editor area.
	 */
	static void ensureStackAttachedToPerspectiveSash(
			MPartStack stack,
			MPartSashContainer liveSash,
			MPerspective perspective) {
		if (stack == null || liveSash == null) {
			return;
		}
		// Left in place when it is already under the perspective and outside the editor area.
		if (isAttachedToPerspective(stack, perspective)
				&& !LayoutModelHelper.isInsideEditorArea(stack)) {
			return;
		}
		// The old parent's selection is cleared before removal, then the stack is appended to the
		// root sash.
		MElementContainer<MUIElement> oldParent = stack.getParent();
		if (oldParent != null) {
			if (oldParent.getSelectedElement() == stack) {
				oldParent.setSelectedElement(null);
			}
			oldParent.getChildren().remove(stack);
		}
		if (!liveSash.getChildren().contains(stack)) {
			liveSash.getChildren().add(stack);
		}
		stack.setToBeRendered(true);
		stack.setVisible(true);
	}
	
	/**
	 * Returns true when the element is attached somewhere under the perspective model.
	 */
	static boolean isAttachedToPerspective(MUIElement element, MPerspective perspective) {
		if (element == null || perspective == null) {
			return false;
		}
		// Walks up the parent chain. The element itself being the perspective does not count.
		MElementContainer<?> parent = element.getParent();
		while (parent != null) {
			if (parent == perspective) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	/**
	 * Resolves the MStack element id for a missing single-view named stack.
	 */
	static String resolveNamedViewStackId(String partKey, Set<String> savedViews) {
		// A "ViewStack@" suffix is used only when it looks like a view-stack element id.
		if (partKey != null) {
			String normalized = LayoutModelHelper.normalizeSavedPartKey(partKey);
			if (normalized.startsWith("ViewStack@")) {
				String suffix = normalized.substring("ViewStack@".length());
				if (LayoutModelHelper.looksLikeViewStackElementId(suffix)) {
					return suffix;
				}
			}
		}
		// A single saved view gives its primary id plus "MStack". Example: "a.view:2" gives
		// "a.viewMStack". A leading colon (index 0) keeps the whole string.
		if (savedViews != null && savedViews.size() == 1) {
			String viewId = savedViews.iterator().next();
			int colon = viewId.indexOf(':');
			if (colon > 0) {
				viewId = viewId.substring(0, colon);
			}
			return viewId + "MStack";
		}
		return null;
	}
	
	/**
	 * Collects view stack candidates, including stacks recreated outside the sash tree.
	 */
	static List<MPartStack> collectViewStackCandidates(
			MPartSashContainer liveSash, EModelService modelService, MPerspective perspective) {
		// Stacks from the sash tree come first, in tree order. Then come any other perspective
		// stacks whose id ends in "MStack" and that lie outside the editor area, with no
		// duplicates.
		List<MPartStack> result = new ArrayList<>(collectViewStacks(liveSash));
		Set<MPartStack> seen = new HashSet<>(result);
		if (modelService == null || perspective == null) {
			return result;
		}
		for (MPartStack stack : modelService.findElements(perspective, null, MPartStack.class, null)) {
			if (seen.contains(stack) || LayoutModelHelper.isInsideEditorArea(stack)) {
				continue;
			}
			String id = stack.getElementId();
			if (id == null || !id.endsWith("MStack")) {
				continue;
			}
			result.add(stack);
			seen.add(stack);
		}
		return result;
	}
	
	/**
	 * Matches a view stack by part key (element id lookup, identity hash, or element id).
	 */
	static MPartStack matchViewStackByPartKey(
			String partKey, EModelService modelService, MPerspective perspective, Set<MPartStack> used) {
		if (partKey == null || modelService == null || perspective == null) {
			return null;
		}
		String normalized = LayoutModelHelper.normalizeSavedPartKey(partKey);
		if (!normalized.startsWith("ViewStack@")) {
			return null;
		}
		String suffix = normalized.substring("ViewStack@".length());
		// Tries a model lookup by the suffix first. It then scans for a stack whose hex identity
		// hash or element id equals the suffix; identity hashes only hold within the running JVM.
		MUIElement byId = modelService.find(suffix, perspective);
		if (byId instanceof MPartStack) {
			MPartStack stack = (MPartStack) byId;
			if (!used.contains(stack) && !LayoutModelHelper.isInsideEditorArea(stack)) {
				return stack;
			}
		}
		for (MPartStack stack : modelService.findElements(perspective, null, MPartStack.class, null)) {
			if (used.contains(stack) || LayoutModelHelper.isInsideEditorArea(stack)) {
				continue;
			}
			if (suffix.equals(Integer.toHexString(System.identityHashCode(stack)))) {
				return stack;
			}
			if (suffix.equals(stack.getElementId())) {
				return stack;
			}
		}
		return null;
	}
	
	/**
	 * Finds a single-view folder whose synthesized MStack id matches the saved view home.
	 */
	static MPartStack matchViewStackByHomeId(
			Set<String> savedViewIds, EModelService modelService, MPerspective perspective, Set<MPartStack> used) {
		// Only folders that held exactly one view are matched this way.
		if (savedViewIds == null || savedViewIds.size() != 1 || modelService == null || perspective == null) {
			return null;
		}
		String viewId = savedViewIds.iterator().next();
		int colon = viewId.indexOf(':');
		if (colon > 0) {
			viewId = viewId.substring(0, colon);
		}
		String homeId = viewId + "MStack";
		MUIElement found = modelService.find(homeId, perspective);
		if (found instanceof MPartStack) {
			MPartStack stack = (MPartStack) found;
			if (!used.contains(stack) && !LayoutModelHelper.isInsideEditorArea(stack)) {
				return stack;
			}
		}
		return null;
	}
	
	/**
	 * Matches the unused view stack sharing the most view ids with the saved folder.
	 */
	static MPartStack matchViewStackByContent(List<MPartStack> candidates, IMemento info, Set<MPartStack> used) {
		// Picks the unused candidate with the largest overlap, and the earlier one on a tie. Since
		// bestScore starts at -1, a zero-overlap stack can become best but is rejected at the end.
		Set<String> savedViewIds = LayoutModelHelper.extractSavedViewIds(info);
		if (savedViewIds.isEmpty()) {
			return null;
		}
		MPartStack best = null;
		int bestScore = -1;
		for (MPartStack stack : candidates) {
			if (used.contains(stack)) {
				continue;
			}
			int score = intersectionSize(savedViewIds, LayoutModelHelper.collectViewIdsInStack(stack));
			if (score > bestScore) {
				bestScore = score;
				best = stack;
			}
		}
		return bestScore > 0 ? best : null;
	}
	
	/**
	 * Matches a view stack by first unused index as a last resort.
	 */
	static MPartStack matchViewStackByUnusedIndex(List<MPartStack> candidates, Set<MPartStack> used) {
		for (MPartStack stack : candidates) {
			if (used.contains(stack)) {
				continue;
			}
			// Skips named "MStack" stacks that still hold views. Any other unused candidate is
			// returned, including empty named stacks.
			String id = stack.getElementId();
			if (id != null && id.endsWith("MStack")
					&& !LayoutModelHelper.collectViewIdsInStack(stack).isEmpty()) {
				continue;
			}
			return stack;
		}
		return null;
	}
	
	/**
	 * Maps saved editor stack part keys onto live editor stacks.
	 */
	static void mapEditorStacksFromSaved(
			MPartSashContainer liveSash,
			IMemento[] savedInfos,
			EModelService modelService,
			MWindow mWindow) {
		List<MPartStack> liveEditorStacks = collectEditorStacks(liveSash);
		Set<MPartStack> used = new HashSet<>();
		List<String> editorPartKeys = new ArrayList<>();
		for (IMemento info : savedInfos) {
			String part = info.getString("part");
			if (LayoutModelHelper.isEditorStackPartKey(part)) {
				editorPartKeys.add(part);
			}
		}
		// Match the DefaultEditorWorkbook folder first.
		editorPartKeys.sort((a, b) -> {
			boolean aDefault = "DefaultEditorWorkbook".equals(a);
			boolean bDefault = "DefaultEditorWorkbook".equals(b);
			if (aDefault == bDefault) {
				return 0;
			}
			return aDefault ? -1 : 1;
		});
		// Because List.sort is stable, the other keys keep their saved order. Each key takes an
		// exact match or else the first unused stack.
		for (String part : editorPartKeys) {
			MPartStack matched = matchEditorStack(liveEditorStacks, part, used);
			if (matched != null) {
				registerStackAliases(part, matched);
				used.add(matched);
			}
		}
		MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
		if (primary != null && !WORKBOOK_STACKS.get().containsKey("DefaultEditorWorkbook")) {
			registerStackAliases("DefaultEditorWorkbook", primary);
		}
	}
	
	/**
	 * Matches an editor stack using exact identity first, then any unused stack.
	 */
	static MPartStack matchEditorStack(List<MPartStack> stacks, String partKey, Set<MPartStack> used) {
		// Falls back to the first unused stack in list order.
		MPartStack exact = matchEditorStackExact(stacks, partKey, used);
		if (exact != null) {
			return exact;
		}
		for (MPartStack stack : stacks) {
			if (!used.contains(stack)) {
				return stack;
			}
		}
		return null;
	}
	
	/**
	 * Matches an editor stack using exact identity only (no arbitrary fallback).
	 */
	static MPartStack matchEditorStackExact(List<MPartStack> stacks, String partKey, Set<MPartStack> used) {
		// DefaultEditorWorkbook maps to the unused primary data stack. Other keys match through
		// the "EditorStack@" suffix of the normalized key against element ids.
		if ("DefaultEditorWorkbook".equals(partKey)) {
			for (MPartStack stack : stacks) {
				if (used.contains(stack)) {
					continue;
				}
				if ("org.eclipse.e4.primaryDataStack".equals(stack.getElementId())) {
					return stack;
				}
			}
		}
		String normalized = LayoutModelHelper.normalizeSavedPartKey(partKey);
		if (normalized.startsWith("EditorStack@")) {
			String suffix = normalized.substring("EditorStack@".length());
			for (MPartStack stack : stacks) {
				if (used.contains(stack)) {
					continue;
				}
				if (suffix.equals(stack.getElementId())) {
					return stack;
				}
			}
		}
		return null;
	}
	
	/**
	 * Counts set intersection between two id sets.
	 */
	static int intersectionSize(Set<String> left, Set<String> right) {
		// Iterates the left set, so the cost grows with its size.
		int count = 0;
		for (String value : left) {
			if (right.contains(value)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Registers workbook stack aliases (original key, normalized key and short internal key).
	 */
	static void registerStackAliases(String savedPartKey, MPartStack stack) {
		// Up to four entries are written: the raw key, the normalized key when it differs, and
		// short "EditorStack@"/"ViewStack@" forms with the package prefix stripped. A later
		// registration for the same key replaces the earlier one.
		WORKBOOK_STACKS.get().put(savedPartKey, stack);
		String normalized = LayoutModelHelper.normalizeSavedPartKey(savedPartKey);
		if (!normalized.equals(savedPartKey)) {
			WORKBOOK_STACKS.get().put(normalized, stack);
		}
		if (savedPartKey.startsWith("org.eclipse.ui.internal.EditorStack@")) {
			WORKBOOK_STACKS.get().put(
					"EditorStack@" + savedPartKey.substring("org.eclipse.ui.internal.EditorStack@".length()),
					stack);
		}
		if (savedPartKey.startsWith("org.eclipse.ui.internal.ViewStack@")) {
			WORKBOOK_STACKS.get().put(
					"ViewStack@" + savedPartKey.substring("org.eclipse.ui.internal.ViewStack@".length()),
					stack);
		}
	}
	
	/**
	 * Looks up a registered stack by part key or its normalized alias.
	 */
	static MPartStack lookupRegisteredStack(String partKey) {
		// A null key returns null. Otherwise the raw key is tried first, then its normalized form.
		if (partKey == null) {
			return null;
		}
		Map<String, MPartStack> map = WORKBOOK_STACKS.get();
		MPartStack stack = map.get(partKey);
		if (stack == null) {
			stack = map.get(LayoutModelHelper.normalizeSavedPartKey(partKey));
		}
		return stack;
	}
	
	/**
	 * Collects all view stacks under a sash.
	 */
	static List<MPartStack> collectViewStacks(MPartSashContainer sash) {
		List<MPartStack> result = new ArrayList<>();
		collectStacksRecursive(sash, result, true);
		return result;
	}
	
	/**
	 * Collects all editor stacks under a sash.
	 */
	static List<MPartStack> collectEditorStacks(MPartSashContainer sash) {
		List<MPartStack> result = new ArrayList<>();
		collectStacksRecursive(sash, result, false);
		return result;
	}
	
	/**
	 * Recursively collects either view or editor stacks from a sash tree.
	 */
	static void collectStacksRecursive(
			MPartSashContainer sash,
			List<MPartStack> result,
			boolean viewsOnly) {
		// viewsOnly=true keeps view stacks and false keeps all others. Nested sashes, including an
		// MArea child, are searched, but placeholders are not followed.
		for (MPartSashContainerElement child : sash.getChildren()) {
			if (child instanceof MPartStack) {
				MPartStack stack = (MPartStack) child;
				if (viewsOnly == LayoutModelHelper.isViewStack(stack)) {
					result.add(stack);
				}
			} else if (child instanceof MPartSashContainer) {
				collectStacksRecursive((MPartSashContainer) child, result, viewsOnly);
			}
		}
	}
	
	/**
	 * Finds the primary editor stack in the window, falling back to the first visible editor stack.
	 */
	static MPartStack findPrimaryEditorStack(EModelService modelService, MWindow mWindow) {
		if (modelService == null || mWindow == null) {
			return null;
		}
		// Tries a direct find by the primary data stack id, then a search by that id, then the
		// first rendered, visible non-view stack in the window.
		MUIElement element = modelService.find("org.eclipse.e4.primaryDataStack", mWindow);
		if (element instanceof MPartStack) {
			return (MPartStack) element;
		}
		List<MPartStack> stacks = modelService.findElements(
				mWindow, "org.eclipse.e4.primaryDataStack", MPartStack.class, null);
		if (!stacks.isEmpty()) {
			return stacks.get(0);
		}
		for (MPartStack stack : modelService.findElements(mWindow, null, MPartStack.class, null)) {
			if (stack != null && stack.isToBeRendered() && stack.isVisible()
					&& !LayoutModelHelper.isViewStack(stack)) {
				return stack;
			}
		}
		return null;
	}
	
	/**
	 * Returns the registered workbook stacks, or only the primary editor stack when none are registered.
	 */
	static Map<String, MPartStack> resolveWorkbookStacks(WorkbenchWindow win) {
		// Returns the thread-local map itself, so the fallback entry put here stays registered for
		// later lookups.
		Map<String, MPartStack> map = WORKBOOK_STACKS.get();
		if (!map.isEmpty()) {
			return map;
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		// Fall back to the primary editor stack for the default workbook.
		MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
		if (primary != null) {
			map.put("DefaultEditorWorkbook", primary);
		}
		return map;
	}
	
	/**
	 * Opens editors from mementos and moves them into their original workbook stacks.
	 */
	static void openEditorsPerWorkbook(
			WorkbenchWindow win, WorkbenchPage page, XMLMemento windowMem) throws WorkbenchException {
		IMemento[] editors = extractEditorMementos(windowMem);
		if (editors.length == 0) {
			return;
		}
		// When every editor's workbook is null or the default one, all editors are opened in one
		// call and no moving is needed.
		boolean anyWorkbook = false;
		for (IMemento ed : editors) {
			String wb = ed.getString("workbook");
			if (wb != null && !"DefaultEditorWorkbook".equals(wb)) {
				anyWorkbook = true;
				break;
			}
		}
		if (!anyWorkbook) {
			int activationIndex = resolveActivationIndex(editors);
			try {
				page.openEditors(null, null, editors, 3, activationIndex);
			} catch (MultiPartInitException e) {
				throw new WorkbenchException("Failed to restore editors.", e);
			}
			return;
		}
		// Workbook stacks are made sure to exist before opening, so the move loop below has
		// targets.
		ensureWorkbookStacksFromEditors(win, editors);
		int activationIndex = resolveActivationIndex(editors);
		try {
			page.openEditors(null, null, editors, 3, activationIndex);
		} catch (MultiPartInitException e) {
			throw new WorkbenchException("Failed to restore editors.", e);
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		Map<String, MPartStack> workbookStacks = resolveWorkbookStacks(win);
		IEditorReference[] refs = page.getEditorReferences();
		MPart preferredActive = null;
		// The part to keep selected is captured right after opening, before any moves.
		if (activationIndex >= 0 && activationIndex < refs.length) {
			preferredActive = LayoutModelHelper.findEditorMPart(modelService, mWindow, refs[activationIndex]);
		}
		// Memento i is paired with editor reference i; extra entries on either side are ignored.
		for (int i = 0; i < editors.length && i < refs.length; i++) {
			String workbook = editors[i].getString("workbook");
			if (workbook == null) {
				workbook = "DefaultEditorWorkbook";
			}
			MPartStack target = lookupRegisteredStack(workbook);
			if (target == null) {
				target = workbookStacks.get(workbook);
			}
			if (target != null) {
				moveEditorToStack(modelService, mWindow, refs[i], target);
			}
		}
		// Runs after all moves, so every registered stack ends with a valid selection.
		ensureEditorStacksHaveSelection(preferredActive);
	}
	
	/**
	 * Creates and registers editor stacks for the saved workbooks when some of them are not
	 * registered yet.
	 */
	static void ensureWorkbookStacksFromEditors(WorkbenchWindow win, IMemento[] editors) {
		// Collects distinct workbook keys in first-seen order; null or empty counts as the default
		// workbook.
		List<String> workbookKeys = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (IMemento ed : editors) {
			String wb = ed.getString("workbook");
			if (wb == null || wb.isEmpty()) {
				wb = "DefaultEditorWorkbook";
			}
			if (seen.add(wb)) {
				workbookKeys.add(wb);
			}
		}
		// With a single workbook, or when every key is already registered, nothing is created.
		if (workbookKeys.size() < 2) {
			return;
		}
		boolean missing = false;
		for (String key : workbookKeys) {
			if (lookupRegisteredStack(key) == null) {
				missing = true;
				break;
			}
		}
		if (!missing) {
			return;
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		if (modelService == null || mWindow == null) {
			return;
		}
		MArea editorArea = LayoutModelHelper.findEditorArea(modelService, mWindow);
		if (editorArea == null) {
			return;
		}
		// Builds an in-memory info chain that places each workbook right of the previous one.
		// Example: keys [Default, W2, W3] put W2 right of Default and W3 right of W2.
		IMemento[] syntheticInfos = new IMemento[workbookKeys.size()];
		XMLMemento syntheticRoot = XMLMemento.createWriteRoot("synthetic");
		for (int i = 0; i < workbookKeys.size(); i++) {
			XMLMemento info = LayoutModelHelper.createXmlChild(syntheticRoot, "info");
			info.putString("part", workbookKeys.get(i));
			if (i > 0) {
				// Place every folder to the right (relationship 2) of the previous one.
				info.putInteger("relationship", IPageLayout.RIGHT);
				info.putString("relative", workbookKeys.get(i - 1));
			}
			syntheticInfos[i] = info;
		}
		MPartSashContainer sash = ensureEditorAreaSash(editorArea, mWindow, modelService, syntheticInfos);
		// Null means fewer than two keys passed the editor-stack check, so only the default alias
		// is registered.
		if (sash == null) {
			MPartStack primary = findPrimaryEditorStack(modelService, mWindow);
			if (primary != null) {
				registerStackAliases("DefaultEditorWorkbook", primary);
			}
			return;
		}
		// The first relationship is RIGHT, so the sash becomes horizontal. Stacks are then topped
		// up to the key count and mapped by key.
		applySashOrientationFromSaved(sash, syntheticInfos);
		ensureEditorStacksForSaved(sash, syntheticInfos, modelService);
		mapEditorStacksFromSaved(sash, syntheticInfos, modelService, mWindow);
	}
	
	/**
	 * Moves a single editor part from its current parent stack into {@code targetStack}.
	 */
	static void moveEditorToStack(
			EModelService modelService, MWindow mWindow, IEditorReference ref, MPartStack targetStack) {
		if (modelService == null || mWindow == null || ref == null || targetStack == null) {
			return;
		}
		MPart editorPart = LayoutModelHelper.findEditorMPart(modelService, mWindow, ref);
		// A part already in the target stack, or one that cannot be found, is left alone.
		if (editorPart == null || (Object) editorPart.getParent() == targetStack) {
			return;
		}
		MElementContainer<?> oldParent = editorPart.getParent();
		if (oldParent != null) {
			oldParent.getChildren().remove(editorPart);
			// After removal, the old stack's selection moves to its first remaining child, or to
			// null if it is empty.
			if (oldParent instanceof MPartStack) {
				MPartStack oldStack = (MPartStack) oldParent;
				if (oldStack.getSelectedElement() == editorPart) {
					oldStack.setSelectedElement(firstSelectableChild(oldStack));
				}
			}
		}
		editorPart.setToBeRendered(true);
		editorPart.setVisible(true);
		targetStack.getChildren().add(editorPart);
		// The target keeps its current selection; the moved part is selected only when the target
		// had none.
		if (targetStack.getSelectedElement() == null) {
			targetStack.setSelectedElement(editorPart);
		}
	}
	
	/**
	 * Forces one child in each touched workbook stack to become the rendered selection.
	 */
	static void ensureEditorStacksHaveSelection(MPart preferredActive) {
		// The set removes duplicates among stacks registered under several aliases.
		Set<MPartStack> stacks = new HashSet<>();
		for (MPartStack stack : WORKBOOK_STACKS.get().values()) {
			if (stack != null) {
				stacks.add(stack);
			}
		}
		for (MPartStack stack : stacks) {
			if (stack.getChildren().isEmpty()) {
				continue;
			}
			MStackElement toSelect = null;
			// Prefers the active part, then the stack's current valid selection, then its first
			// child.
			if (preferredActive != null && stack.getChildren().contains(preferredActive)) {
				toSelect = preferredActive;
			} else if (stack.getSelectedElement() != null
					&& stack.getChildren().contains(stack.getSelectedElement())) {
				toSelect = stack.getSelectedElement();
			} else {
				toSelect = firstSelectableChild(stack);
			}
			if (toSelect == null) {
				continue;
			}
			toSelect.setToBeRendered(true);
			toSelect.setVisible(true);
			// Clearing first makes setting the same element a real change on the model, even when
			// it was already selected.
			if (stack.getSelectedElement() == toSelect) {
				stack.setSelectedElement(null);
			}
			stack.setSelectedElement(toSelect);
		}
	}
	
	/**
	 * Returns the first non-null child element of a stack.
	 */
	static MStackElement firstSelectableChild(MPartStack stack) {
		// Returns null for an empty stack.
		for (MStackElement child : stack.getChildren()) {
			if (child != null) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Restores active part focus and view folder selections from the XML.
	 */
	static void applyActivePartAndTabs(
			WorkbenchWindow win,
			WorkbenchPage page,
			XMLMemento windowMem) {
		// The active part is restored first. Folder tabs additionally need the mainWindow memento
		// and the model.
		applySavedActivePart(page, windowMem);
		IMemento mainWindow = LayoutModelHelper.getMainWindowMemento(windowMem);
		if (mainWindow == null) {
			return;
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		if (modelService == null || mWindow == null) {
			return;
		}
		applyFolderActiveTabs(mainWindow, modelService, mWindow);
	}
	
	/**
	 * Restores the saved active-part record when the referenced part is available.
	 */
	static void applySavedActivePart(WorkbenchPage page, XMLMemento windowMem) {
		IMemento pageMem = windowMem.getChild("page");
		if (pageMem == null) {
			return;
		}
		IMemento perspMem = pageMem.getChild("perspectives");
		if (perspMem == null) {
			return;
		}
		// The active part is read from the perspectives element, not from a single perspective.
		String activePartId = perspMem.getString("activePart");
		if (activePartId == null || activePartId.isEmpty()) {
			return;
		}
		// Editor ids are checked first. The first matching editor reference ends the search, even
		// if its editor cannot be restored.
		for (IEditorReference ref : page.getEditorReferences()) {
			if (activePartId.equals(ref.getId())) {
				IEditorPart editor = ref.getEditor(true);
				if (editor != null) {
					page.activate(editor);
				}
				return;
			}
		}
		String viewId = activePartId;
		String secondaryId = null;
		// Splits "primary:secondary". Example: "v:2" gives view "v" with secondary id "2".
		int colon = activePartId.indexOf(':');
		if (colon > 0) {
			viewId = activePartId.substring(0, colon);
			secondaryId = activePartId.substring(colon + 1);
		}
		IViewReference viewRef = page.findViewReference(viewId, secondaryId);
		if (viewRef != null) {
			IWorkbenchPart view = viewRef.getPart(true);
			if (view != null) {
				page.activate(view);
			}
		}
	}
	
	/**
	 * Applies per-folder active tab selections from the XML on top of the current sash layout.
	 */
	static void applyFolderActiveTabs(
			IMemento mainWindow,
			EModelService modelService,
			MWindow mWindow) {
		IMemento[] infos = mainWindow.getChildren("info");
		if (infos == null) {
			return;
		}
		for (IMemento info : infos) {
			if (!LayoutModelHelper.isViewFolderInfo(info)) {
				continue;
			}
			String activePageId = resolveActivePageId(info);
			if (activePageId == null) {
				continue;
			}
			// The stack comes from the registered map, so tabs are only restored for folders that
			// the view mapping pass registered.
			MPartStack stack = lookupRegisteredStack(info.getString("part"));
			if (stack == null) {
				continue;
			}
			MPlaceholder placeholder = LayoutModelHelper.findOpenViewPlaceholder(modelService, mWindow, activePageId);
			// Selected only when the placeholder is rendered and is a direct child of that stack.
			if (placeholder != null && placeholder.isToBeRendered() && (Object) placeholder.getParent() == stack) {
				stack.setSelectedElement(placeholder);
			}
		}
	}
	
	/**
	 * Reads the saved active page id from folder info or nested folder state in the memento.
	 */
	static String resolveActivePageId(IMemento info) {
		// The folder's own attribute is tried first, then a nested folder child.
		String activePageId = info.getString("activePageID");
		if (activePageId != null) {
			return activePageId;
		}
		IMemento folder = info.getChild("folder");
		return folder != null ? folder.getString("activePageID") : null;
	}
	
	/**
	 * Restores the saved coolbar item order when legacy coolbar mementos are present.
	 */
	static void restoreCoolbarOrder(WorkbenchWindow win, XMLMemento windowMem) {
		IMemento coolbarMem = windowMem.getChild("coolbarLayout");
		if (coolbarMem == null) {
			return;
		}
		IMemento[] items = coolbarMem.getChildren("coolItem");
		if (items == null || items.length == 0) {
			return;
		}
		List<String> legacyOrder = new ArrayList<>();
		for (IMemento item : items) {
			String id = item.getString("id");
			String itemType = item.getString("itemType");
			// Only toolbar-contribution cool items with an id take part in the saved order.
			if (id != null && "typeToolBarContribution".equals(itemType)) {
				legacyOrder.add(id);
			}
		}
		EModelService modelService = win.getWorkbench().getService(EModelService.class);
		MWindow mWindow = win.getModel();
		if (modelService == null || mWindow == null || legacyOrder.isEmpty()) {
			return;
		}
		MUIElement trimEl = modelService.find("org.eclipse.ui.main.toolbar", mWindow);
		if (!(trimEl instanceof MTrimBar)) {
			return;
		}
		MTrimBar trimBar = (MTrimBar) trimEl;
		List<MTrimElement> otherTrimChildren = new ArrayList<>();
		Map<String, MTrimElement> toolbarByLegacyId = new LinkedHashMap<>();
		// Splits the trim children into toolbars with a legacy id and everything else; the map
		// keeps the toolbars in their current order.
		for (MTrimElement child : new ArrayList<>(trimBar.getChildren())) {
			if (!(child instanceof MToolBar)) {
				otherTrimChildren.add(child);
				continue;
			}
			MToolBar toolbar = (MToolBar) child;
			String legacyId = LayoutModelHelper.resolveLegacyCoolItemId(toolbar.getElementId());
			if (legacyId != null) {
				toolbarByLegacyId.put(legacyId, child);
			} else {
				otherTrimChildren.add(child);
			}
		}
		// Toolbars come first in saved order, then unsaved legacy toolbars in their current order.
		// Example: saved [b,a] with live [a,b,c] gives [b,a,c].
		List<MTrimElement> reorderedToolbars = new ArrayList<>();
		for (String legacyId : legacyOrder) {
			MTrimElement tb = toolbarByLegacyId.remove(legacyId);
			if (tb != null) {
				reorderedToolbars.add(tb);
			}
		}
		reorderedToolbars.addAll(toolbarByLegacyId.values());
		// The list is rebuilt from scratch, so every non-toolbar or unmapped trim element ends up
		// after all legacy toolbars.
		trimBar.getChildren().clear();
		trimBar.getChildren().addAll(reorderedToolbars);
		trimBar.getChildren().addAll(otherTrimChildren);
	}
}
