/*
 * Shows the product tree in a JFace tree viewer whose input is the tree root service, taken from
 * the bundle context in createPartControl and released in dispose. The content provider asks that
 * service for the roots and each TreeParent for its children. A listener on the roots refreshes
 * the viewer on the display thread and opens the new root one level. The state handover uses one
 * map: getStateData puts this view in it, markStateDataCopied adds the expanded and selected
 * elements, and setStateData on the copy restores them.
 */
package com.tallarix.rice.dashboardsuite.advanced.views;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.ActionLauncherTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The product tree: the roots of the tree root service and their children. Activating (double
 * click, Enter) an action launcher runs its action. Its tree state (expanded and selected
 * elements) passes to the copy that replaces it when a layout is loaded.
 */
public class AdvancedProductTreeView extends ViewPart implements ICanDuplicateState {
    public static final String ID = "com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView";
    /** State data: this view, and its expanded and selected elements once the state is copied. */
    private static final String STATE_VIEW = "atv";
    private static final String STATE_EXPANDED = "expanded";
    private static final String STATE_SELECTED = "selected";

    private TreeViewer viewer;
    private String customSecondaryID;
    /**
     * The same map instance is handed out by getStateData, so entries that markStateDataCopied
     * writes later show up in what the copy already holds.
     */
    private final Map<String, Object> stateData = new HashMap<String, Object>();
    private ITreeRootService rootService;
    private ServiceReference<ITreeRootService> rootServiceReference;
    /**
     * The refresh is queued on the viewer's display; the disposed check skips it when the view
     * closed before the runnable ran. The event's new value is the added root, so only that root
     * opens one level.
     */
    private final PropertyChangeListener rootListener = event -> viewer.getControl().getDisplay().asyncExec(() -> {
        if (!viewer.getControl().isDisposed()) {
            viewer.refresh();
            viewer.expandToLevel(event.getNewValue(), 1);
        }
    });

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is always the root service, set in createPartControl and
                // loadTreeManager, so this cast holds.
                return ((ITreeRootService) input).getCurrentRoots();
            }

            @Override
            public Object[] getChildren(Object element) {
                // Leaves give an empty array, so hasChildren reports false for them and for a
                // TreeParent with no children.
                return element instanceof TreeParent ? ((TreeParent) element).getChildren() : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return ((TreeObject) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                return getChildren(element).length > 0;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((TreeObject) element).getDisplayName();
            }
        });
        viewer.addOpenListener(event -> {
            // The viewer is SWT.SINGLE, so the first element is the only one selected.
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (element instanceof ActionLauncherTreeObject) {
                ((ActionLauncherTreeObject) element).launch();
            }
        });
        getSite().setSelectionProvider(viewer);

        BundleContext context = Activator.getBundleContext();
        rootServiceReference = context.getServiceReference(ITreeRootService.class);
        rootService = context.getService(rootServiceReference);
        rootService.addPropertyChangeListener(ITreeRootService.PROP_TREE_ROOTS, rootListener);
        viewer.setInput(rootService);
        // Level 2 opens the roots so their direct children show.
        viewer.expandToLevel(2);
    }

    @Override
    public String getCustomSecondaryID() {
        return customSecondaryID;
    }

    @Override
    public Object getStateData() {
        // The view adds itself on each call, so the copy gets the old instance under STATE_VIEW.
        stateData.put(STATE_VIEW, this);
        return stateData;
    }

    /**
     * The state data was copied for a copy that replaces this view: it takes the tree state now,
     * while this view still shows it.
     */
    public void markStateDataCopied() {
        // This must run before the old view is disposed, since both reads need its live viewer.
        stateData.put(STATE_EXPANDED, viewer.getExpandedElements());
        stateData.put(STATE_SELECTED, viewer.getStructuredSelection().toArray());
    }

    @Override
    public void setStateData(Object data) {
        Map<?, ?> state = (Map<?, ?>) data;
        // A map without the expanded entry, one whose state was not yet copied, leaves the tree as
        // it is; the selected entry is taken to be present because markStateDataCopied writes both
        // together.
        if (state.get(STATE_EXPANDED) != null) {
            viewer.setExpandedElements((Object[]) state.get(STATE_EXPANDED));
            viewer.setSelection(new StructuredSelection((Object[]) state.get(STATE_SELECTED)), true);
        }
    }

    /** Shows the product tree afresh, as the tree of the given custom secondary id. */
    public void loadTreeManager(String id) {
        customSecondaryID = id;
        // The id is only stored; resetting the same service as input rebuilds the tree from the
        // current roots.
        viewer.setInput(rootService);
        viewer.expandToLevel(2);
    }

    @Override
    public void dispose() {
        // rootService is null when createPartControl never ran, and then there is no listener or
        // service to release.
        if (rootService != null) {
            rootService.removePropertyChangeListener(ITreeRootService.PROP_TREE_ROOTS, rootListener);
            Activator.getBundleContext().ungetService(rootServiceReference);
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
