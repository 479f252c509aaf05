/*
 * Renames the selected saved layout through an input dialog that accepts only names the manager
 * says are valid. A name that already belongs to another layout needs the user's consent to
 * replace it, and saying no reopens the dialog. "Last Layout" is never selectable, so it cannot be
 * renamed.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.model.LayoutListItem;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class RenameLayoutAction implements IObjectActionDelegate {
    private LayoutListItem layoutListItem = null;
    private IWorkbenchPart view;

    public RenameLayoutAction() {
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        setActivePart(targetPart);
    }
    
    public void setActivePart(IWorkbenchPart targetPart) {
        view = targetPart;
    }
    
    public void run(IAction action) {
        run();
    }

    public void run() {
        if( layoutListItem!=null ) {
            InputDialog dlg = new InputDialog( view.getSite().getShell(), "Rename Layout", "Layout Name:", layoutListItem.getLayoutName(),
                    new IInputValidator() {
                // Blocks OK while the text is not a valid layout name and shows the reason in the
                // dialog.
                public String isValid(String newText) {
                    if( layoutListItem.getManager().isValidName(newText)==false ) {
                        return "\"" + newText + "\" is not a valid layout file name.";
                    } else
                        return null;
                }
            } );
            boolean rename; 
            // Repeats only when the user refuses to replace an existing layout; the same dialog
            // reopens with the last typed name.
            do {
                // Cancel ends the action without renaming.
                if( dlg.open()!=Window.OK )
                    return;
                rename = true;
                // A change of case alone counts as no change: renaming "Work" to "WORK" returns
                // without doing anything.
                if( dlg.getValue().compareToIgnoreCase(layoutListItem.getLayoutName())==0 )
                    return;
                else if( layoutListItem.getManager().layoutExists(dlg.getValue()) ) {
                    rename = MessageDialog.openQuestion(view.getSite().getShell(), "Replace Layout", "A layout with the name \"" + dlg.getValue() + "\" already exists.\n" + 
                    		"Would you like to replace it?");
                }
            } while( rename==false );
            // Reached only after the user has agreed to any replacement.
            layoutListItem.rename(dlg.getValue());
        }
    }
    
    public void selectionChanged(IAction action, ISelection selection) {
        selectionChanged(selection);
        action.setEnabled(layoutListItem!=null && !layoutListItem.getLayoutName().equals("Last Layout"));
    }

    public void selectionChanged(ISelection selection) {
        layoutListItem = null;
        if( selection instanceof IStructuredSelection ) {
            Object element = ((IStructuredSelection)selection).getFirstElement();
            if( element instanceof LayoutListItem ) {
                layoutListItem = (LayoutListItem)element;
                // Excluded here as well, so run never offers a rename for it.
                if( layoutListItem.getLayoutName().equals("Last Layout") )
                    layoutListItem = null;
            }
        }
    }
}
