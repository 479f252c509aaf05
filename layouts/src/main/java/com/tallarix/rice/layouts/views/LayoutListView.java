/*
 * View that shows the layout manager's layouts in a LayoutListViewer table and follows layout
 * reloads. createPartControl builds the viewer, adds toolbar group markers, finds or creates the
 * part's popup menu model and registers it on the table, makes the viewer the site's selection
 * provider, and registers a listener with the layout manager. dispose removes that listener, then
 * frees the viewer and the title image. When a reload is reported for this view's own window, the
 * reloaded layout is selected and the list takes focus.
 */
package com.tallarix.rice.layouts.views;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutListItem;
import com.tallarix.rice.layouts.model.LayoutListener;
import com.tallarix.rice.layouts.model.LayoutListenerAbstract;
import com.tallarix.rice.layouts.ui.LayoutListViewer;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

public class LayoutListView extends ViewPart {
  
  public static final String ID = "com.tallarix.rice.layouts.views.LayoutListView"; //$NON-NLS-1$
  public static final String POPUP_MENU_ID = "com.tallarix.rice.layouts.popupMenu"; //$NON-NLS-1$
  
  private LayoutListViewer layoutList;
  private Image titleImage;
  
  /**
   * windowReloaded acts only for this view's window and only once the viewer exists, since the
   * manager reports reloads of every window.
   */
  private LayoutListener layoutListener = new LayoutListenerAbstract() {
    public void restoreOptionsChanged( boolean restoreState, boolean restoreSize, boolean restoreLocation ) {
    }
    
    public void windowReloaded( IWorkbenchWindow window, LayoutListItem layout ) {
      if (window == getThis().getViewSite().getWorkbenchWindow() && layoutList != null) {
        layoutList.setSelection( layout );
        layoutList.getControl().setFocus();
      }
    }
  };
  
  /**
   * Gives the anonymous listener the enclosing view, because this inside the listener means the
   * listener itself.
   */
  private LayoutListView getThis() {
    return this;
  }
  
  /**
   * This is a callback that will allow us to create the viewer and initialize it.
   */
  @Override
  public void createPartControl(Composite parent) {
    parent.setLayout( new FillLayout() );
    layoutList = new LayoutListViewer( parent, Activator.getDefault().getLayoutManager(), SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER, this );
    
    IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    // The named groups give contributed toolbar items insertion points ahead of the separator.
    tbm.add( new GroupMarker("layoutManager") );
    tbm.add( new GroupMarker("additions") );
    tbm.add( new Separator() );
    
    EModelService modelService = getSite().getService(EModelService.class);
    EPartService partService = getSite().getService(EPartService.class);
    EMenuService menuService = getSite().getService(EMenuService.class);
    MPart part = partService.findPart(getSite().getId());
    // Reuses a part menu with POPUP_MENU_ID that is a popup menu, or else creates a new model
    // element with that id; the result is then added to the part's menus and registered on the
    // table under the same id.
    MPopupMenu popup = part.getMenus().stream()
      .filter( menu -> POPUP_MENU_ID.equals(menu.getElementId()))
      .filter(MPopupMenu.class::isInstance)
      .map(MPopupMenu.class::cast)
      .findFirst()
      .orElseGet(() -> {
        MPopupMenu tempPopup = modelService.createModelElement(MPopupMenu.class);
        tempPopup.setElementId(POPUP_MENU_ID);
        return tempPopup;
      });
    part.getMenus().add(popup);
    Table table = layoutList.getTable();
    menuService.registerContextMenu(table, POPUP_MENU_ID);
    
    table.addListener(SWT.MenuDetect, event -> {  // disallow popup menu when clicking empty space
      // Event coordinates are in display space, so they are converted to table coordinates before
      // looking up the row; with no row under the cursor the menu is cancelled.
      Point point = table.toControl(event.x, event.y);
      TableItem item = table.getItem(point);
      if (item == null) {
        event.doit = false;
      }
    });
    
    getSite().setSelectionProvider( layoutList );
    
    Activator.getDefault().getLayoutManager().addLayoutListener( layoutListener );
  }
  
  @Override
  public void setFocus() {
    layoutList.getControl().forceFocus();
  }
  
  /**
   * Create an SWT acceptable image.
   */
  public Image getTitleImage() {
    // The image is loaded once, from the icon folder of the theme active at the first call; later
    // theme changes do not reload it, and dispose frees it.
    if (titleImage == null) {
      String theme = DBThemeManager.getInstance().getActiveTheme();
      try (InputStream stream = LayoutListView.class.getResourceAsStream( "/icons/"+ theme +"/camera-photo.png" )) { //$NON-NLS-1$ //$NON-NLS-2$
        titleImage = new Image(getSite().getShell().getDisplay(), stream);
      } catch (IOException e) {
        // the image is read; only closing its stream failed
      }
    }
    return titleImage;
  }
  
  @Override
  public void dispose() {
    // The listener is removed before the viewer is disposed, so a late reload event cannot reach a
    // disposed viewer.
    Activator.getDefault().getLayoutManager().removeLayoutListener( layoutListener );
    layoutList.dispose();
    if (titleImage != null) {
      titleImage.dispose();
    }
    super.dispose();
  }
}
