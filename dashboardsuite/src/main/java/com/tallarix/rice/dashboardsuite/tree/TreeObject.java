package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the DashBoard product tree. Its listeners hear when it changes.
 */
public class TreeObject {
    private final String displayName;
    private TreeParent parent;
    private volatile boolean hidden;
    private final List<ITreeObjectListener> listeners = new CopyOnWriteArrayList<ITreeObjectListener>();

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

    /** A hidden node is not shown in the touch window. */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        fireTreeObjectUpdated();
    }

    public void addTreeObjectListener(ITreeObjectListener listener) {
        listeners.add(listener);
    }

    public void removeTreeObjectListener(ITreeObjectListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of this node, and those of its parent, that it changed. */
    protected void fireTreeObjectUpdated() {
        for (ITreeObjectListener listener : listeners) {
            listener.treeObjectUpdated(this);
        }
        if (parent != null) {
            for (ITreeObjectListener listener : parent.getTreeObjectListeners()) {
                listener.treeObjectUpdated(this);
            }
        }
    }

    List<ITreeObjectListener> getTreeObjectListeners() {
        return listeners;
    }
}
