/*
 * Saves the current workbench window as a named layout, asking for the name in a dialog. The
 * suggested name comes from the manager's next free state file, and only valid names can be
 * confirmed. Refusing to replace an existing layout reopens the dialog, and Cancel ends it.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutListItem;
import com.tallarix.rice.layouts.model.LayoutManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class SaveCurrentLayoutAction implements IWorkbenchWindowActionDelegate, IViewActionDelegate {
    private IWorkbenchWindow window;
    /**
     * Set only by the one-argument constructor; otherwise the plug-in's shared manager is used.
     */
    private LayoutManager layoutManager;
    
    public SaveCurrentLayoutAction() {
        
    }
    
    public SaveCurrentLayoutAction(LayoutManager lm) {
        layoutManager = lm;
    }

    public void run(IAction action) {
        LayoutManager tmpLayoutManager = layoutManager;
        if( tmpLayoutManager==null )
            tmpLayoutManager = Activator.getDefault().getLayoutManager();
        final LayoutManager useLayoutManager = tmpLayoutManager;
        // Wraps the next state file in a list item only to turn it into a suggested layout name.
        String name = new LayoutListItem(useLayoutManager, useLayoutManager.getNextStateFile()).getLayoutName();
        final InputDialog dlg = new InputDialog( window.getShell(), "Save current layout", "Layout Name:", name, 
                new IInputValidator() {
            public String isValid(String newText) {
                if( useLayoutManager.isValidName(newText)==false )
                    return "\"" + newText + "\" is not a valid layout file name.";
                return null;
            }
        } );
        // Loops until the user cancels or a save is attempted; declining to overwrite goes round
        // and reopens the dialog.
        while( dlg.open()==Window.OK ) {
            boolean overwrite = true;
            if( useLayoutManager.layoutExists(dlg.getValue()) ) {
                overwrite = MessageDialog.openQuestion( 
                        window.getShell(), "Replace Layout", 
                        "A layout with the name \"" + dlg.getValue() + "\" already exists.\n" + 
                        "Would you like to replace it?" );
            }
            if( overwrite ) {
                IStatus status = useLayoutManager.saveWorkbenchWindow(window,dlg.getValue());
                // A null status is taken as success; only a status that is not OK is reported.
                if( status!=null && status.isOK()==false )
                    MessageDialog.openError(window.getShell(), "Save Layout Failed", status.getMessage());
                // Leaves after one save attempt, whether it worked or not.
                break;
            }
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void dispose() {
    }

    /**
     * Sets the window used for the save and for the dialogs' shells.
     */
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void init(IViewPart view) {
        // When added to a view, saves the view's window.
        this.window = view.getViewSite().getWorkbenchWindow();
    }
}
