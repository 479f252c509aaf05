/*
 * Fills a menu with one entry per saved layout, built fresh each time it is shown. Choosing an
 * entry restores that layout into the given window, or into the active window when none was given.
 * When there are no layouts, a single disabled placeholder entry is shown instead.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutListItem;

import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreSavedLayoutCI extends ContributionItem {
    private static Logger cat = LoggerFactory.getLogger( RestoreSavedLayoutCI.class );
    /**
     * Null when built with the no-argument constructor; actions then use the active window at run
     * time.
     */
    private IWorkbenchWindow window;
    
    private IMenuListener menuListener = new IMenuListener() {
        public void menuAboutToShow(IMenuManager manager) {
            // Marks the parent menu dirty before each showing, so fill runs again and the list
            // reflects layouts saved since.
            manager.markDirty();
        }
    };
    
    public RestoreSavedLayoutCI() {
        // NO-OP
    }
    
    public RestoreSavedLayoutCI(IWorkbenchWindow w) {
        initWindow(w);
    }
    
    private final void fillMenu( MenuManager manager ) {
        // Emptied first, so items from an earlier fill are not kept.
        manager.removeAll();
        Collection<LayoutListItem> layouts = Activator.getDefault().getLayoutManager().getLayouts();
        boolean firstThrough = true;
        for( final LayoutListItem lli : layouts ) {
            manager.add( new Action( lli.getLayoutName(), Activator.getImageDescriptor("icons/file.gif") ) {
                public void run() {
                    IWorkbenchWindow tmpWindow = RestoreSavedLayoutCI.this.window;
                    /* Fall back to the active window when none was given. */
                    if( tmpWindow==null )
                        tmpWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    if( tmpWindow!=null ) {
                        try {
                            Activator.getDefault().getLayoutManager().restoreWorkbenchWindow( tmpWindow, lli );
                        } catch( WorkbenchException e ) {
                            cat.warn( "Error while restoring layout.", e );
                            MessageDialog.openError( tmpWindow.getShell(), "Restore Layout Failed", e.getMessage() );
                        }
                    }
                }
            } );
            // Adds a separator only when the first layout is "Last Layout", setting it apart from
            // the named ones below.
            if( firstThrough && "Last Layout".equals(lli.getLayoutName()) )
                manager.add( new Separator() );
            firstThrough = false;
        }
    }
        
    public void fill(Menu menu, int index) {
        // Registers the listener each time fill runs; the menu manager is left to handle any
        // duplicate registrations.
        if( getParent() instanceof MenuManager )
            ((MenuManager)getParent()).addMenuListener(menuListener);
        // A negative index would be rejected when the items are created, so it is clamped to the
        // top.
        if( index < 0 )
            index = 0;
        MenuManager manager = new MenuManager();
        fillMenu( manager );
        IContributionItem items[] = manager.getItems();
        if( items.length!=0 ) {
            for( int i = 0; i < items.length; i++ ) {
                // Each item takes the next slot, so three layouts at index 2 go to slots 2, 3 and
                // 4 in list order.
                items[i].fill( menu, index++ );
            }
        } else {
            MenuItem item = new MenuItem( menu, SWT.NONE, index++ );
            item.setText("No saved layouts");
            item.setEnabled(false);
        }
    }
        
    /**
     * Tells the menu to ask again on each showing rather than caching the items.
     */
    public boolean isDynamic() {
        return true;
    }
    
    public IWorkbenchWindow getWindow() {
        return window;
    }
    
    public void initWindow(IWorkbenchWindow w) {
        window = w;
    }
}
