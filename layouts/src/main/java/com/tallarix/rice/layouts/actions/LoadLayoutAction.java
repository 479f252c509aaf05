/*
 * Loads the selected saved layout into the workbench window of the active part. The first selected
 * LayoutListItem is kept, and the action is enabled only while one is held.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.model.LayoutListItem;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.WorkbenchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLayoutAction implements IObjectActionDelegate {
    private static Logger cat = LoggerFactory.getLogger( LoadLayoutAction.class );
    /**
     * Unlike delete and rename, "Last Layout" is kept here, so it can be loaded.
     */
    private LayoutListItem layoutListItem = null;
    private IWorkbenchPart view;

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        setActivePart(targetPart);
    }
    
    public void setActivePart(IWorkbenchPart targetPart) {
        view = targetPart;
    }
    
    public void run() {
        if( layoutListItem!=null ) {
            try {
                // The view must have been set through setActivePart, since both its window and its
                // shell are used.
                layoutListItem.reloadWindow( view.getSite().getWorkbenchWindow() );
            } catch( WorkbenchException e ) {
                // A failed restore is logged and shown to the user instead of being thrown
                // further.
                cat.warn( "Error while restoring layout.", e );
                MessageDialog.openError( view.getSite().getShell(), "Restore Layout Failed", e.getMessage() );
            }
        }
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(IAction action, ISelection selection) {
        selectionChanged(selection);
        action.setEnabled(layoutListItem!=null);
    }

    public void selectionChanged(ISelection selection) {
        // Cleared first, so a selection without a layout item disables the action.
        layoutListItem=null;
        if( selection instanceof IStructuredSelection ) {
            Object element = ((IStructuredSelection)selection).getFirstElement();
            if( element instanceof LayoutListItem ) {
                layoutListItem = (LayoutListItem)element;
            }
        }
    }
}
