/*
 * Deletes the selected saved layout after the user confirms, usable from a view toolbar or an
 * object context menu. A selection change keeps only a LayoutListItem that is first in the
 * selection and not "Last Layout", and the action is enabled only when such an item is held.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.model.LayoutListItem;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class DeleteLayoutAction implements IViewActionDelegate, IObjectActionDelegate {
    /**
     * Null when the selection has no usable item, which makes run do nothing.
     */
    private LayoutListItem layoutListItem = null;
    private IWorkbenchPart view;

    public DeleteLayoutAction() {
    }

    public void init(IViewPart view) {
        this.view = view;
    }

    public void run() {
        // The view must already be set through init or setActivePart, since its shell parents the
        // confirmation dialog; a cancelled dialog deletes nothing.
        if( layoutListItem!=null && MessageDialog.openConfirm( view.getSite().getShell(), "Confirm layout delete", "Are you sure you want to permanently delete this layout?" ) )
            layoutListItem.delete();
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(ISelection selection) {
        // Cleared first, so any other selection leaves nothing to delete.
        layoutListItem = null;
        if( selection instanceof IStructuredSelection ) {
            Object element = ((IStructuredSelection)selection).getFirstElement();
            if( element instanceof LayoutListItem ) {
                layoutListItem = (LayoutListItem)element;
                // "Last Layout" is never held, so it can never be deleted.
                if( layoutListItem.getLayoutName().equals("Last Layout") )
                    layoutListItem = null;
            }
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        selectionChanged(selection);
        action.setEnabled(layoutListItem!=null && !layoutListItem.getLayoutName().equals("Last Layout"));
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        setActivePart(targetPart);
    }

    /**
     * Receives the part from both setActivePart and init, so run has a shell whichever route set
     * it up.
     */
    public void setActivePart(IWorkbenchPart targetPart) {
        view = targetPart;
    }
}
