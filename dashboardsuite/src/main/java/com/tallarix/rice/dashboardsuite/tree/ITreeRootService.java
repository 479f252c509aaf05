package com.tallarix.rice.dashboardsuite.tree;

import java.beans.PropertyChangeListener;

/**
 * The roots of the product tree (an OSGi service). A new root is announced as the new value of a
 * {@value #PROP_TREE_ROOTS} property change.
 */
public interface ITreeRootService {
    String PROP_TREE_ROOTS = "TreeRoots";

    TreeObject[] getCurrentRoots();

    /** Adds a root once; listeners hear of it. */
    void addRoot(TreeObject root);

    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    void removePropertyChangeListener(String property, PropertyChangeListener listener);
}
