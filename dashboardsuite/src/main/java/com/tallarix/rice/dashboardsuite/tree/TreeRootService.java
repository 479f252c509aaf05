/*
 * Keeps the product tree's roots in insertion order without duplicates, and announces each newly
 * added root to the listeners of the TreeRoots property.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeRootService implements ITreeRootService {
    private final CopyOnWriteArrayList<TreeObject> roots = new CopyOnWriteArrayList<TreeObject>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    @Override
    public TreeObject[] getCurrentRoots() {
        return roots.toArray(new TreeObject[0]);
    }

    @Override
    public void addRoot(TreeObject root) {
        // addIfAbsent compares by equals, so adding a root already present changes nothing and
        // fires no event.
        if (roots.addIfAbsent(root)) {
            // A null old value makes PropertyChangeSupport deliver the event; listeners read the
            // root from getNewValue.
            support.firePropertyChange(PROP_TREE_ROOTS, null, root);
        }
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }
}
