package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObjectModel;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IAdaptable;

/**
 * <code>TreeObjectRender</code> is an {@link ITreeObjectListener} implementation
 * of {@link ItemRender}.
 *
 */
public class TreeObjectRender extends ItemRender<TreeObject> implements IMustBeClosed, ITreeObjectListener {
    private static final long serialVersionUID = 425165213242981665L;

    /**
     * Whether this instance has been closed for updates.
     */
    private transient boolean closed = false;
    
    private Icon typeIcon;
    private Icon statusIcon;
    
    /**
     * Default constructor
     * 
     * @param tosl the item selection listener
     */
    protected TreeObjectRender(ItemRender.ItemSelectionListener<TreeObject> tosl) {
        super(tosl);
    }
    
    /**
     * Construct the render for the given tree object.
     * 
     * @param obj the renderer contents
     * @param tosl the selection listener
     */
    public TreeObjectRender(TreeObject obj, ItemRender.ItemSelectionListener<TreeObject> tosl) {
        this(tosl);
        

        // The status icon is computed first because it is layered over the type icon. It is null
        // when no status provider exists or the status is suppressed.
        statusIcon = getStatus(obj);
        typeIcon = new LayeredIcon(TreeObjectModel.getIconFor(obj, null), statusIcon);
        init(obj, typeIcon, obj.getDisplayName(), getDividerIcon(), getElipsisIcon());
    }

    /**
     * Retrieve the status icon appropriate for the status of the 
     * given tree object node. 
     * 
     * @param element the tree object node
     * @return the status icon
     */
    public Icon getStatus(Object element) {
        IStatusProvider sp = null;
        // The IAdaptable check comes first, so an object that is both adaptable and a status
        // provider uses its adapter.
        if (element instanceof IAdaptable) {
            sp = ((IAdaptable) element)
                    .getAdapter(IStatusProvider.class);
        }
        else if (element instanceof IStatusProvider) {
            sp = (IStatusProvider) element;
        }
        if (sp != null) {
            if (sp.isStatusSuppressed()) {
                return null;
            }
            // Codes 0, 1, 2 and 4 have their own icons. Any other value, including 3, falls back
            // to gray.
            switch (sp.getStatus()) {
                case 0: return new ImageIcon(TreeObjectRender.class.getResource("/icon/status-green-8.gif"));
                case 1: return new ImageIcon(TreeObjectRender.class.getResource("/icon/status-yellow-8.gif"));
                case 2: return new ImageIcon(TreeObjectRender.class.getResource("/icon/status-red-8.gif"));
                case 4: return new ImageIcon(TreeObjectRender.class.getResource("/icon/status-orange-8.gif"));
                default: return new ImageIcon(TreeObjectRender.class.getResource("/icon/status-gray-8.gif"));
            }
        } 
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setObject(TreeObject obj) {
        // The listener moves only when the object actually changes, which avoids double
        // registration. Passing null detaches from the old object and registers nothing.
        TreeObject old = getObject();
        if (old != null && old != obj) {
            old.removeTreeObjectListener(this);
        }
        if (obj != old && obj != null) {
            obj.addTreeObjectListener(this);
        }
        super.setObject(obj);
    }
    
    /**
     * {@inheritDoc}
     */
    public void update() {
        // The closed flag is checked here and again when the queued run executes, because that run
        // re-enters update().
        if (closed) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    update();
                }
            });
            return;
        }
        TreeObject obj = getObject();
        statusIcon = getStatus(obj);
        typeIcon = new LayeredIcon(TreeObjectModel.getIconFor(obj, null), statusIcon);
        init(obj, typeIcon, obj.getDisplayName(), getDividerIcon(), getElipsisIcon());
    }

    
    /**
     * @see com.tallarix.common.oglml.IMustBeClosed#close()
     */
    @Override
    public void close() {
        // The flag is set before the listener is removed, so updates already queued on the event
        // thread return without repainting.
        closed = true;
        TreeObject obj = getObject();
        if (obj != null) {
            //remove listener when we are not needed anymore
            obj.removeTreeObjectListener(this);
        }
    }

    /**
     * Invoked when the {@link TreeObject} associated to the renderer has been updated.
     * 
     * @param obj the updated tree node
     * @see com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener#treeObjectUpdated(com.tallarix.rice.dashboardsuite.tree.TreeObject)
     */
    public void treeObjectUpdated(TreeObject obj) {
        // This uses an identity comparison, so events for an equal but distinct object are
        // ignored.
        if (obj == getObject()) {
            //repaint if our object has been updated
            update();
        }
    }

    /**
     * Not used.
     * 
     * @see com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener#treeObjectClosed(com.tallarix.rice.dashboardsuite.tree.TreeObject)
     */
    public void treeObjectClosed(TreeObject obj) {
    }

    /**
     * {@inheritDoc}
     */
    public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
        if (oldObject == getObject()) {
            // setObject moves the listener to the new object. update() then rebuilds the icons and
            // name from that object.
            setObject(newObject);
            update();
        }
    }
}
