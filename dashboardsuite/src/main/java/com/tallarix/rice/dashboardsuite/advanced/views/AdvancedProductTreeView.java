package com.tallarix.rice.dashboardsuite.advanced.views;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.ActionLauncherTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.beans.PropertyChangeListener;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;

/**
 * The product tree: the roots of the tree root service and their children. Activating (double
 * click, Enter) an action launcher runs its action.
 */
public class AdvancedProductTreeView extends ViewPart {
    public static final String ID = "com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView";

    private TreeViewer viewer;
    private ITreeRootService rootService;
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
                return ((ITreeRootService) input).getCurrentRoots();
            }

            @Override
            public Object[] getChildren(Object element) {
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
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (element instanceof ActionLauncherTreeObject) {
                ((ActionLauncherTreeObject) element).launch();
            }
        });
        getSite().setSelectionProvider(viewer);

        BundleContext context = Activator.getBundleContext();
        rootService = context.getService(context.getServiceReference(ITreeRootService.class));
        rootService.addPropertyChangeListener(ITreeRootService.PROP_TREE_ROOTS, rootListener);
        viewer.setInput(rootService);
        viewer.expandToLevel(2);
    }

    @Override
    public void dispose() {
        if (rootService != null) {
            rootService.removePropertyChangeListener(ITreeRootService.PROP_TREE_ROOTS, rootListener);
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
}
