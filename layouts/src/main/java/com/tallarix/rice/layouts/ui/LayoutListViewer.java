/*
 * Shows a LayoutManager's layouts in a table, labelled by layout name, and drives load, delete and
 * rename actions from it. A double-click, the Delete key and F2 each push the current selection
 * into their action and then run it. A layout listener refreshes the table whenever the manager
 * reports a refresh. The overridden refresh keeps a row selected, falling back to the old index
 * when the selected item disappears.
 */
package com.tallarix.rice.layouts.ui;

import com.tallarix.rice.layouts.actions.DeleteLayoutAction;
import com.tallarix.rice.layouts.actions.LoadLayoutAction;
import com.tallarix.rice.layouts.actions.RenameLayoutAction;
import com.tallarix.rice.layouts.model.LayoutListItem;
import com.tallarix.rice.layouts.model.LayoutListener;
import com.tallarix.rice.layouts.model.LayoutListenerAbstract;
import com.tallarix.rice.layouts.model.LayoutManager;

import java.util.Collection;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;

/**
 * UI representation list of Layouts.
 */
public class LayoutListViewer extends TableViewer {
	/** The Layout Manager */
	private LayoutManager layoutManager;

	/* We will have an action for each context menu item. */
	private RenameLayoutAction renameAction;
	/**
	 * Created by makeActions at the end of the constructor, before any input event can reach the
	 * handlers that use them.
	 */
	private DeleteLayoutAction deleteAction;
	private LoadLayoutAction loadAction;

	/** Loads the double-clicked layout */
	private IDoubleClickListener listListener = new IDoubleClickListener() {

		@Override
		public void doubleClick(DoubleClickEvent event) {
			// The actions are not registered as selection listeners, so each handler passes the
			// selection before calling run.
			loadAction.selectionChanged(event.getSelection());
			loadAction.run();
		}

	};

	/** When a reload takes place */
	private LayoutListener layoutListener = new LayoutListenerAbstract() {
		@Override
		public void layoutsRefreshed() {
			reloadStates();
		}
	};

	public LayoutListViewer(Composite parent, LayoutManager manager, int style,
			IWorkbenchPart thePart) {
		super(parent, style);

		layoutManager = manager;
		// Registered here and removed only in dispose.
		layoutManager.addLayoutListener(layoutListener);

		// content provider
		/* This provider takes a collection and returns its items as an array */
		setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object element) {
				// The input must be a Collection of LayoutListItem instances, since the label
				// provider casts each element.
				return ((Collection<?>) element).toArray();
			}

			public void dispose() {}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});

		// label provider
		setLabelProvider(new LabelProvider() {
			public Image getImage(Object element) {
				return null;
			}

			public String getText(Object element) {
				LayoutListItem listItem = (LayoutListItem) element;
				return listItem.getLayoutName();
			}
		});

		// refresh reads its elements from this same input again, so no new setInput is needed.
		setInput(layoutManager.getLayouts());

		// Allows the action to run.
		addDoubleClickListener(listListener);

		// Key bindings
		getTable().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter loads through listListener: the table sends DefaultSelection for it.
				// Delete Key
				if (e.character == SWT.DEL) {
					deleteAction.selectionChanged(getSelection());
					deleteAction.run();
				} // F2
				else if (e.keyCode == SWT.F2) {
					renameAction.selectionChanged(getSelection());
					renameAction.run();
				}
			}
		});

		getTable().addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				// Runs for every mouse button, so a right-click also selects the row under the
				// pointer. The null cast picks the ISelection overload to clear the selection,
				// because the LayoutListItem overload ignores null.
				TableItem item = getTable().getItem(new Point(e.x, e.y));
				if (item != null) {
					setSelection((LayoutListItem) item.getData());
				} else { setSelection((ISelection) null); }
			}

			public void mouseUp(MouseEvent e) {}
			public void mouseDoubleClick(MouseEvent e) {}
		});
		makeActions(thePart);
	}

	private void makeActions(IWorkbenchPart part) {

		loadAction = new LoadLayoutAction();
		loadAction.setActivePart(part);
		deleteAction = new DeleteLayoutAction();
		deleteAction.setActivePart(part);
		renameAction = new RenameLayoutAction();
		renameAction.setActivePart(part);

		// Right Click
		// Create menu manager.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.add(new Separator("firstLevelActions"));
		menuMgr.add(new Separator("secondLevelActions"));
		menuMgr.add(new Separator("thirdLevelActions"));
		menuMgr.add(new Separator("additions"));
		menuMgr.add(new Separator("bottomLevelActions"));

		// Create menu.
		Menu menu = menuMgr.createContextMenu(getControl());
		getTable().setMenu(menu);

		// Register menu for extension.
		part.getSite().registerContextMenu(com.tallarix.rice.layouts.views.LayoutListView.POPUP_MENU_ID, menuMgr, this);
	}

	/* For use with anonymous inner classes */
	private LayoutListViewer getThis() {
		return this;
	}

	public void reloadStates() {
		refresh();
	}

	/**
	 * selects exact item from this viewer
	 *
	 * @param listItem the item to select
	 */
	public void setSelection(LayoutListItem listItem) {
		if (listItem == null) {
			return;
		}
		ISelection selection = new StructuredSelection(listItem);
		setSelection(selection);
	}
	
	@Override
	public void refresh() {
		// The index and item are captured before super.refresh, which may drop the selected
		// element.
		int selIndex = getTable().getSelectionIndex();
		LayoutListItem selObject = null;
		ISelection theSelection = getSelection();
		if (theSelection != null && theSelection instanceof IStructuredSelection
				&& ((IStructuredSelection) theSelection).getFirstElement() instanceof LayoutListItem) {
			selObject = (LayoutListItem) ((IStructuredSelection) theSelection).getFirstElement();
		}

		super.refresh();
		
		if (selObject != null) {
			LayoutListItem newSelObject = null;
			ISelection newSelection = getSelection();
			if (newSelection != null && newSelection instanceof IStructuredSelection
					&& ((IStructuredSelection) newSelection).getFirstElement() instanceof LayoutListItem) {
				newSelObject = (LayoutListItem) ((IStructuredSelection) newSelection).getFirstElement();
			}
			
			// When the old item is no longer selected, the same index is reselected, or the last
			// row if the list shrank past it. With five rows and index 4, deleting that layout
			// leaves four rows; 4 >= 4, so row 3 is selected. An empty table gets no selection.
			if (!selObject.equals(newSelObject)) {
				//reset the selection or select the last item if the index is out of bounds
				if (selIndex >= getTable().getItemCount() && getTable().getItemCount() > 0) {
					setSelection((LayoutListItem)getThis().getElementAt(getTable().getItemCount()-1));
				} else if (getTable().getItemCount() > 0) {
					setSelection((LayoutListItem)getThis().getElementAt(selIndex));
				}
			}
		}
	}
	
	public void dispose() {
		// Stops manager refreshes from reaching this viewer once its owner disposes it.
		layoutManager.removeLayoutListener(layoutListener);
	}
}
