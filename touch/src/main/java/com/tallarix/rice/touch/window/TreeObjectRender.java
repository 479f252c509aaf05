/*
 * Renders a TreeObject as an item whose icon layers the model's type icon with a status dot,
 * followed by divider and ellipsis icons. The item listens to its tree object. setObject moves the
 * listener from the old object to the new one, and update events rebuild the item on the event
 * dispatch thread. Replacement events swap in the new object, and close sets the flag and removes
 * the listener.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObjectModel;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IAdaptable;

public class TreeObjectRender extends ItemRender<TreeObject> implements IMustBeClosed, ITreeObjectListener {

	private static final long serialVersionUID = 425165213242981665L;
	private static final Icon GREEN_STATUS_ICON = new ImageIcon(TreeObjectRender.class.getResource("/icon/status-green-8.png"));
	private static final Icon YELLOW_STATUS_ICON = new ImageIcon(TreeObjectRender.class.getResource("/icon/status-yellow-8.png"));
	private static final Icon RED_STATUS_ICON = new ImageIcon(TreeObjectRender.class.getResource("/icon/status-red-8.png"));
	private static final Icon ORANGE_STATUS_ICON = new ImageIcon(TreeObjectRender.class.getResource("/icon/status-orange-8.png"));
	private static final Icon GRAY_STATUS_ICON = new ImageIcon(TreeObjectRender.class.getResource("/icon/status-gray-8.png"));

	
	/**
	 * Protected so the breadcrumb subclass can honour it. Once set, it stays true and every later
	 * update is skipped.
	 */
	protected transient boolean closed = false;	
	private Icon typeIcon;
	private Icon statusIcon;
	
	/**
	 * Leaves init to the subclass.
	 */
	protected TreeObjectRender(ItemRender.ItemSelectionListener<TreeObject> tosl) {
		super(tosl);
	}

	
	public TreeObjectRender(TreeObject obj, ItemRender.ItemSelectionListener<TreeObject> tosl) {
		this(tosl);
		statusIcon =  getStatus(obj);
		typeIcon = new LayeredIcon( TreeObjectModel.getIconFor(obj, null) , statusIcon);
		init(obj, typeIcon, obj.getDisplayName(), getDividerIcon(), getElipsisIcon());
	}
	
	/**
	 * For an IAdaptable, only the adapter is consulted. A suppressed status gives no icon. Codes
	 * map as 0 green, 1 yellow, 2 red and 4 orange; any other code, including 3, maps to gray.
	 * Elements with no provider, including null, get null.
	 */
	public Icon getStatus(Object element) {
		IStatusProvider sp = null;
		if (element instanceof IAdaptable) {
			sp = ((IAdaptable) element).getAdapter(IStatusProvider.class);
		} else if (element instanceof IStatusProvider) {
			sp = (IStatusProvider) element;
		}
		if (sp != null) {
			if(sp.isStatusSuppressed())
				return null;

			switch (sp.getStatus()) {
			case 0:
				return GREEN_STATUS_ICON;
			case 1:
				return YELLOW_STATUS_ICON;
			case 2:
				return RED_STATUS_ICON;
			case 4:
				return ORANGE_STATUS_ICON;
			default:
				return GRAY_STATUS_ICON;
			}
		}
		return null;
	}

	public void setObject(TreeObject obj) {
		TreeObject old = getObject();
		// Passing the current object again leaves the listener untouched, avoiding a duplicate
		// registration. A null object only detaches the old one.
		if (old != null && old != obj)
			old.removeTreeObjectListener(this);
		if (obj != old && obj != null)
			obj.addTreeObjectListener(this);
		super.setObject(obj);
	}

	public void update() {
		if(closed)
			return;
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					update();
				}
			});
			return;
		}
		TreeObject obj = getObject();
		// Status and type icons are recomputed on each update, so status changes show up.
		statusIcon =  getStatus(obj);
		typeIcon = new LayeredIcon( TreeObjectModel.getIconFor(obj, null) , statusIcon);
		init(obj, typeIcon, obj.getDisplayName(), getDividerIcon(), getElipsisIcon());
	}

	public void close() {
		closed = true;
		TreeObject obj = getObject();
		if (obj != null)
			obj.removeTreeObjectListener(this);
	}

	@Override
	public void treeObjectUpdated(TreeObject obj) {
		// Compared by identity, so events for other objects are ignored.
		if (obj == getObject())
			update();
	}

	@Override
	public void treeObjectClosed(TreeObject obj) {
	}

	@Override
	public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
		if (oldObject==getObject()) {
			// setObject moves the listener before update rebuilds from the new object.
			setObject(newObject);
			update();
		}
	}

}
