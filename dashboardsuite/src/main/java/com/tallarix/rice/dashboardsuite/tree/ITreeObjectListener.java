package com.tallarix.rice.dashboardsuite.tree;

/**
 * Hears of changes to a tree node.
 */
public interface ITreeObjectListener {
    /** The node (its children, name or status) changed. */
    void treeObjectUpdated(TreeObject obj);

    /** The node was closed and leaves the tree. */
    void treeObjectClosed(TreeObject obj);

    /** The node is replaced by another one. */
    void replaceTreeObject(TreeObject oldObject, TreeObject newObject);
}
