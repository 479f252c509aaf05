package com.tallarix.rice.dashboardsuite.tree;

/**
 * A node of the DashBoard product tree.
 */
public class TreeObject {
    private final String displayName;
    private TreeParent parent;

    public TreeObject(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TreeParent getParent() {
        return parent;
    }

    void setParent(TreeParent parent) {
        this.parent = parent;
    }
}
