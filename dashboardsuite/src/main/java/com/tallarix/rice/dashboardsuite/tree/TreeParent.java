package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tree node with children.
 */
public class TreeParent extends TreeObject {
    private final List<TreeObject> children = new CopyOnWriteArrayList<TreeObject>();

    public TreeParent(String displayName) {
        super(displayName);
    }

    /** Adds a child; the listeners of this node hear of it. */
    public void addChild(TreeObject child) {
        child.setParent(this);
        children.add(child);
        child.fireTreeObjectUpdated();
    }

    public TreeObject[] getChildren() {
        return children.toArray(new TreeObject[0]);
    }

    public boolean hasVisibleChildren() {
        return children.stream().anyMatch(child -> !child.isHidden());
    }
}
