package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.ItemRender;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.touch.TouchContributions;
import com.tallarix.rice.touch.actions.ITouchAction;
import com.tallarix.rice.touch.actions.ITouchAction2;
import com.tallarix.swingbean.ScrollingGrid;
import com.tallarix.swingbean.ScrollingGridViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The dashboard viewer, this displays a Tree Object and its children. The user
 * can select the nodes and navigate up or down. 
 * 
 *
 */
public class TreeObjectViewer extends ScrollingGridViewer implements ITreeObjectListener {

	/**
	 * Property constant for changing current tree object.
	 */
	public static final String PROP_SELECTED = "SelectedTreeObject";
	
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * Handle to the nodes
	 * 
	 * 
	 */
	private ScrollingGrid nodes;

	private static final long serialVersionUID = -4507077509827670622L;

	/**
	 * Constraints for items in the bread panel.
	 * 
	 *
	 */
	private GridBagConstraints breadConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0d, 1.0, GridBagConstraints.EAST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

	/**
	 * Handle to root dashboard, this is where we can not go to the parent.
	 */
	private TreeObject root;
	
	/**
	 * Handle to current dashboard selection.
	 */
	private TreeObject currentObject;
	
	/**
	 * Back button on the bread label
	 */
	private JLabel backButton;
	
	/**
	 * Keyed by child object, in insertion order. Cleared together with the grid so the two stay in
	 * step. It stops duplicate renderers and finds the renderer to scroll to.
	 */
	private Map<TreeObject, TreeObjectRender> renderers = new LinkedHashMap<TreeObject, TreeObjectRender>();
	/**
	 * Navigates into a node on primary click and shows its actions on context click.
	 */
	private ItemRender.ItemSelectionListener<TreeObject> itemSelectionListener = new ItemRender.ItemSelectionListener<TreeObject>() {

		@Override
		public void primaryClick(TreeObject obj) {
			setViewNode(obj, true);

		}

		@Override
		public void contextClick(TreeObject obj) {
			renderActions(obj);
		}
	};
	/**
	 * Navigates to the node selected in the bread panel.
	 */
	private ItemRender.ItemSelectionListener<TreeObject> breadSelectionListener = new ItemRender.ItemSelectionListener<TreeObject>() {

		@Override
		public void primaryClick(TreeObject obj) {
			setViewNode(obj, true);

		}

		@Override
		public void contextClick(TreeObject obj) {
			// no context menu
		}
	};
	
	
	/**
	 * Runs the selected action after returning from the actions panel.
	 */
	private ItemRender.ItemSelectionListener<TouchContributions.ActionFromExtension> actionListener = new ItemRender.ItemSelectionListener<TouchContributions.ActionFromExtension>() {

		@Override
		public void primaryClick(TouchContributions.ActionFromExtension obj) {
			// The last crumb is the object whose actions are shown. The view returns to its
			// parent, or stays at root, before the action runs.
			if(getToolbarPanel().getComponentCount() > 0){
				Component c = getToolbarPanel().getComponent(getToolbarPanel().getComponentCount()-1);
				if(c instanceof TreeBreadRender){
					TreeObject tObj = ((TreeBreadRender) c).getObject();
					if(tObj != root){
						tObj = tObj.getParent();
					}
					setViewNode(tObj, true);
				}
			}
			
			// The action runs after the view has left the actions panel.
			obj.getAction().run();
			if(obj.getAction() instanceof ITouchAction2){
				((ITouchAction2) obj.getAction()).update();
			}
			

		}

		@Override
		public void contextClick(TouchContributions.ActionFromExtension obj) {
			// no context menu
		}
	};

	/**
	 * Creates the dashboard viewer with a root dashboard as an argument.
	 * @param obj
	 */
	public TreeObjectViewer(TreeObject obj) {
		super(new ScrollingGrid(UIUtils.getTouchTreeObjectDim(), 5, 5, false));

		backButton = new JLabel("Back  ",UIUtils.getBackIcon(), SwingConstants.CENTER);
		ControlFormatter.getDefault().formatControl("<size:small>", backButton);
		backButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				goBack();
			}
		});

		root = obj;
		

		getToolbarPanel().setLayout(new GridBagLayout());
		getToolbarPanel().setPreferredSize(UIUtils.isLargeFonts() ? new Dimension(0,70) : new Dimension(0,40));

		ControlFormatter.getDefault().formatControl("<bg#dark>",getScrollingGrid());
		
		setViewNode(obj, true);
	}
	/**
	 * Renders the enabled actions available for the given object.
	 * 
	 * @param obj
	 */
	public void renderActions(final TreeObject obj) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					renderActions(obj);
				}
			});
			return;
		}

		// Stops listening while the actions are shown. currentObject itself is left unchanged.
		if (currentObject != null)
			currentObject.removeTreeObjectListener(this);

		// The crumbs end at obj, and clearViewer closes the child renderers before the actions
		// replace them.
		setLastBread(obj);
		clearViewer();

		List<TouchContributions.ActionFromExtension> l = TouchContributions.getDefault().getActionsFor(obj);
		
		if(l != null && !l.isEmpty()){
			
			for(TouchContributions.ActionFromExtension aEx : l){
				
				ItemRender<TouchContributions.ActionFromExtension> render = new ItemRender<TouchContributions.ActionFromExtension>(actionListener);
				
				ITouchAction action = aEx.getAction();
				
				// selectionChanged comes before isEnabled so that enablement reflects obj.
				action.selectionChanged(obj);
				
				if(action.isEnabled()){
					
					if(action instanceof ITouchAction2){
						render.init(aEx, ((ITouchAction2)action).getIcon(), ((ITouchAction2)action).getName(), null, null);
					} else {
						render.init(aEx, aEx.getIcon(), aEx.getName(), null, null);
					}
					render.setPreferredSize(new Dimension(250,40));
					ControlFormatter.getDefault().formatControl("<bg#panelbg;look:round>",render);
					render.putClientProperty("roundness", 7);
					getScrollingGrid().addComponent(render);
				}
				
			}
		}
		

		validate();
		repaint();
	}

	/**
	 * Sets the handle and adds renderers for children.
	 * @param fobj
	 * @param force
	 */
	public void setViewNode(final TreeObject fobj, boolean force) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setViewNode(fobj, force);
				}
			});
			return;
		}

		TreeObject obj = fobj;
		// A null or parentless object shows the root instead.
		if (obj == null || obj.getParent() == null)
			obj = getRoot();

		TreeObject selection = null;
		if (obj != currentObject) {
			if (currentObject != null)
				currentObject.removeTreeObjectListener(this);

			if (obj != null && currentObject != null) {
				TreeObject test = currentObject;
				// Walks up from the old object to find the child of obj on that path, so the view
				// can scroll to it after going up. Example: from A/B/C back to A, the selection is
				// B. When moving down or across, the walk ends at null.
				while (test != null && test.getParent() != obj) {
					test = test.getParent();
				}
				selection = test;
			}
			// Fired before currentObject changes, so listeners get both the old and the new
			// object.
			support.firePropertyChange(PROP_SELECTED, currentObject, obj);

			currentObject = obj;

			// no visible children: show the actions panel if there are actions
			if ((obj != null && !(obj instanceof TreeParent)) || !((TreeParent)obj).hasVisibleChildren()) {
				// Returns early, without adding a listener or any children.
				if(TouchContributions.getDefault().hasActionsFor(obj)){
					renderActions(obj);
					return;
				}
			}

			if (obj != null)
				obj.addTreeObjectListener(this);
			clearViewer();

			// refresh bread
			setLastBread(obj);
		}

		// Children are rebuilt even when obj is unchanged, so a refresh picks up added or removed
		// children.
		if (obj != null && (obj instanceof TreeParent)) {
			// clear old renderers

			clearViewer();
			TreeObject[] children = ((TreeParent)obj).getChildren();
			if (children != null) {
				for (TreeObject child : children) {
					addRenderer(child);
				}
			}
			setLastBread(obj);
		}

		// Validated before scrolling so the renderer already has its bounds.
		validate();
		if(selection != null){
			TreeObjectRender r = renderers.get(selection);
			if(r != null){
				scrollToComponent(r, false);
			}
		}
		repaint();
	}

	/**
	 * Builds the crumbs from root down to obj. The walk stops at root even if root has a parent.
	 */
	protected void setLastBread(TreeObject obj) {
		if (obj == null)
			obj = root;

		clearBread();

		Stack<TreeObject> rCol = new Stack<TreeObject>();
		TreeObject bread = obj;
		while (bread != null) {
			rCol.push(bread);
			if (bread == root) {
				break;
			}
			bread = bread.getParent();
		}

		getToolbarPanel().add(backButton);

		while (!rCol.isEmpty()) {
			TreeObject treeObj = rCol.pop();

			// The last crumb is obj itself; it gets no arrow and, with weightx 1, takes the spare
			// width.
			TreeBreadRender br = new TreeBreadRender(treeObj,breadSelectionListener, rCol.isEmpty());
			GridBagConstraints gbc = (GridBagConstraints) breadConstraints.clone();
			// The back button sits at gridx 0, so each crumb's column is the count of components
			// already added.
			gbc.gridx = getToolbarPanel().getComponentCount();

			if (rCol.isEmpty()) {
				gbc.weightx = 1;
			}
			getToolbarPanel().add(br, gbc);
		}
		validate();
		repaint();
	}
	
	protected void addRenderer(TreeObject child){
		if(child.isHidden())
			return;
		
		if(!renderers.containsKey(child)){
			TreeObjectRender render = new TreeObjectRender(child,itemSelectionListener);
			render.setPreferredSize(new Dimension(250,40));
			ControlFormatter.getDefault().formatControl("<bg#panelbg;look:round>",render);
			render.putClientProperty("roundness", 7);
			renderers.put(child, render);
			getScrollingGrid().addComponent(render);
			
		}
	}

	/**
	 * An update to the current object rebuilds the whole view. An update to a child only adds a
	 * renderer for a new visible child; existing child renderers listen for their own updates.
	 */
	public void treeObjectUpdated(final TreeObject obj) {
		if (obj == currentObject) {
			
			setViewNode(obj, true);
			
			
		} else if (obj.getParent() == currentObject) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						treeObjectUpdated(obj);
					}
				});
				return;
			}
			
			if(obj.isHidden()){
				return;
			}
			
			if(!renderers.containsKey(obj)){
				addRenderer(obj);
			}
			
		}

	}

	public void treeObjectClosed(final TreeObject obj) {

	}

	public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {

	}

	/**
	 * Close and remove components. Tells the renders that they can safly remove
	 * objects that they are listening to.
	 * 
	 * @param cs
	 */
	protected void closeComponents(Component[] cs) {
		if (cs != null) {
			for (Component c : cs) {
				if (c instanceof IMustBeClosed) {
					((IMustBeClosed) c).close();
				}
			}
		}
	}

	/**
	 * Clears bread.
	 */
	protected void clearBread() {
		// The components are taken before removeAll and closed afterwards, so they drop their
		// listeners.
		Component[] cs = getToolbarPanel().getComponents();
		getToolbarPanel().removeAll();
		getToolbarPanel().invalidate();
		closeComponents(cs);
	}

	/**
	 * Clears viewer and closes all renderers
	 */
	protected void clearViewer() {
		Component[] cs = getScrollingGrid().getAllComponents();
		
		getScrollingGrid().clear();
		renderers.clear();
		
		closeComponents(cs);
	}

	/**
	 * Go back to the parent of the current object.
	 */
	public void goBack() {
		// Does nothing at the root.
		if (currentObject != root && currentObject != null) {
			setViewNode(currentObject.getParent(), false);
		}
	}

	/**
	 * Get a handle to the top of the tree which defines the workspace.
	 * 
	 * 
	 * @return	the root object.
	 */
	public TreeObject getRoot() {
		return root;
	}

	@Override
	public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
		support.addPropertyChangeListener(prop, l);
	}


}
