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

    public void addChild(TreeObject child) {
        child.setParent(this);
        children.add(child);
    }

    public TreeObject[] getChildren() {
        return children.toArray(new TreeObject[0]);
    }
}
