/*
 * Breadcrumb entry for a tree object. It shows the display name with no type icon, and an arrow
 * context icon on every entry except the last. setLast changes only the arrow when the position
 * flips, and update rebuilds the entry on the event dispatch thread unless it has been closed.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import javax.swing.SwingUtilities;

public class TreeBreadRender extends TreeObjectRender {

	private static final long serialVersionUID = 425165213242981665L;
	private boolean last = false;
	
	public TreeBreadRender(TreeObject obj, ItemRender.ItemSelectionListener<TreeObject> tosl, boolean last) {
		super(tosl);
		this.last = last;
		// Type icon and divider are null, so only the name and the arrow show.
		init(obj, null, obj.getDisplayName(), null, !last ? getArrowIcon() : null );
	}

	public void setLast(boolean state){
		if(state != last){
			last = state;
			setContextIcon(!last ? getArrowIcon() : null);
		}
	}
	
	public int getRightClickSize(){
		return 10;
	}
	
	/**
	 * Overrides the parent rebuild so the breadcrumb layout without a type icon is kept.
	 */
	public void update() {
		if (closed)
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
		init(obj, null, obj.getDisplayName(), null, !last ? getArrowIcon() : null );	
	}

}
