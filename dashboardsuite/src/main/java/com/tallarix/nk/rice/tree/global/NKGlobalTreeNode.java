package com.tallarix.nk.rice.tree.global;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import org.osgi.framework.BundleContext;

/**
 * The NK global node of the product tree; the plug-ins add their launchers under it.
 */
public class NKGlobalTreeNode extends TreeParent {
    /**
     * One shared node, so every plug-in adds its launchers under the same instance.
     */
    private static final NKGlobalTreeNode defaultNode = new NKGlobalTreeNode();

    private NKGlobalTreeNode() {
        super("NK Global");
    }

    public static NKGlobalTreeNode getDefaultNode() {
        return defaultNode;
    }

    /**
     * Shows this node as a root of the product tree.
     */
    public void activateContext() {
        BundleContext context = Activator.getBundleContext();
        // Needs a registered tree root service; the reference is looked up on each call.
        context.getService(context.getServiceReference(ITreeRootService.class)).addRoot(this);
    }
}
