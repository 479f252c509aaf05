/*
 * Runs the application's main Swing window on top of an Eclipse workbench. The constructor
 * registers the instance as the shared one and sets UI system properties. On the Swing event
 * thread, openWindows builds the frame once, sizes it from launch properties and hosts a
 * TouchContentArea whose row count follows the requested height; editor requests are then passed
 * to that content area. The area's state is restored from touch-window.xml in the plugin's global
 * file store before the frame is shown, and saved there when the workbench starts to shut down.
 * Lock-screen and login views are shown by swapping the root pane's glass pane.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UISetup;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.utils.ILoaderPanelFactory;
import com.tallarix.common.touch.virtualkeyboard.SharedKeyboard;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.system.AbstractWindowManager;
import com.tallarix.rice.dashboardsuite.system.LocksceenPanel;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.swingbean.ILoaderPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Also serves as the ILoaderPanelFactory for loader panels.
 */
public class TouchWorkbenchWindow extends AbstractWindowManager implements
        ILoaderPanelFactory {
    
    /**
     * Holds the most recently constructed instance, so getShared returns null until the
     * constructor has run.
     */
    private static TouchWorkbenchWindow shared = null;
    public static TouchWorkbenchWindow getShared() {
        return shared;
    }
    
    /**
     * Height in pixels from which the content area gets two rows instead of one.
     */
    private final static int TWO_RU_HEIGHT = 485;
    
    /**
     * Tracks whether a login overlay is shown; the frame is revalidated only when this flag
     * changes.
     */
    private boolean hasLoginView = false;
    
    private JFrame window;
    private IWorkbench workbench;
    private TouchContentArea contentArea;
    /**
     * Glass pane that was in place before an overlay was shown; it is put back when the overlay is
     * hidden.
     */
    private Component previousGlassPane;

    
    /**
     * Constructor.
     */
    public TouchWorkbenchWindow() {
        super();
        shared = this;
        
        // These properties are set before any window opens; db.ui-index falls back to "0" when the
        // ui-index launch property is absent.
        System.setProperty("db.usealternateui", "true");
        System.setProperty("db.blockingconnect", "true");
        String index = PropertyUtils.getLaunchProperty("ui-index");
        if (index != null) {
            System.setProperty("db.ui-index", index);
        }
        else {
            System.setProperty("db.ui-index", "0");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean saveState() {
        // Requires openWindows to have created the content area. Returns false only when opening
        // the file or writing the memento throws IOException; errors while closing the stream are
        // ignored.
        XMLMemento memento = XMLMemento.createWriteRoot("touchwindow");
        contentArea.saveState(memento);
        IFileStore store = IOUtils.getGlobalPluginFileStore("touch-window.xml", Activator.getDefault());
        OutputStream stream = null;
        try {
            stream = IOUtils.openOutputStreamSafe(store);
            memento.save(new PrintWriter(stream));
        } catch (IOException e ) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public ILoaderPanel createLoaderPanel() {
        // Each call returns a new TouchLoaderPanel.
        return new TouchLoaderPanel();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasEditorFor(Object source) {
        // Editor queries and commands go straight to the content area, so they need openWindows to
        // have built it first.
        return contentArea.hasEditorFor(source);
    }

    /**
     * {@inheritDoc}
     */
    public boolean activateEditorFor(Object source) {
        return contentArea.activateEditorFor(source);
    }
    
    /**
     * Returns the content area.
     * 
     * @return the content area
     */
    public TouchContentArea getContentArea() {
        return contentArea;
    }
    
    private void installUI() {
        final String bigFontProp = PropertyUtils.getLaunchProperty("bigfonts");
        // Only the exact value big turns on high-DPI setup; any other value, or none, gives normal
        // mode.
        boolean highDPI = "big".equals(bigFontProp);

        try {
            //setup the LNF
            IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
            // A stored lnfmode preference is used as an index into UISetup.LNF_MODE and passed on
            // as dashboard.lnf before the look and feel is loaded.
            if (preferences.contains("lnfmode")) {
                System.setProperty("dashboard.lnf", UISetup.LNF_MODE[preferences.getInt("lnfmode")]);
            }
            UISetup.loadSwingUI(highDPI);
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean openWindows(final IWorkbench workbench) {
        // When called off the event dispatch thread, the method reschedules itself there and
        // returns true at once, so the frame is always built on that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    openWindows(workbench);
                }
            });
            return true;
        }
        
        this.workbench = workbench;
        
        // The frame is built only on the first call; later calls just replace the stored workbench
        // and return true.
        if (window == null) {
            installUI();
        
            window = new JFrame();
            ((JComponent)window.getContentPane()).putClientProperty("Popups.Resize", Boolean.FALSE);
            // Starting size; maximizing, the position property or pack may change it later.
            window.setSize(1440, 230); 
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            window.addWindowListener(new WindowListener() {
    
                public void windowOpened(WindowEvent e) {
                }
                public void windowClosing(WindowEvent e) {
                }
                // Disposing the frame leads here, and the workbench is then closed on the SWT
                // display thread through asyncExec rather than on the Swing thread.
                public void windowClosed(WindowEvent e) {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            TouchWorkbenchWindow.this.workbench.close();
                        }
                    });
                }
                public void windowIconified(WindowEvent e) {
                }
                public void windowDeiconified(WindowEvent e) {
                }
                public void windowActivated(WindowEvent e) {
                }
                public void windowDeactivated(WindowEvent e) {
                }
            });
            window.setTitle(Platform.getProduct().getName());
            {
                // Only the first entry of the comma-separated windowImages product property is
                // loaded as the icon; if reading fails, the error is printed and the default icon
                // stays.
                String iconImages = Platform.getProduct().getProperty("windowImages");
                if (iconImages != null) {
                    String[] imgs = iconImages.split(",");
                    URL url = Platform.getProduct().getDefiningBundle().getResource(imgs[0]);
                    //TODO: load additional images
                    try {
                        window.setIconImage(ImageIO.read(url));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            window.getContentPane().setLayout(new BorderLayout());
            
            // install virtual keyboard
            SharedKeyboard.install(window.getContentPane());
            
            //turn off fullscreen if the position is set
            String position = PropertyUtils.getLaunchProperty("position");
            
            //show one or two RU versions of the content
            //height is specified, but not width in itself for the touch
            int h = 0;
            Rectangle contentBounds = null;
            // For example, 100,50,1440,500 gives bounds x=100, y=50, width 1440 and height 500,
            // and because 500 >= 485 the area gets two rows. With fewer than four parts, h stays 0
            // and the bounds stay null, which gives one row. A non-numeric part throws
            // NumberFormatException.
            if (position != null && !position.isEmpty()) {
                String[] split = position.split("\\Q,\\E");
                if (split.length >= 4) {
                    //parse position argument of form [left,top,width,height] to rectangle
                    int x = Integer.parseInt(split[0]);
                    int y = Integer.parseInt(split[1]);
                    int w = Integer.parseInt(split[2]);
                    h = Integer.parseInt(split[3]);
                    contentBounds = new Rectangle(x, y, w, h);
                }
            }
            
            contentArea = new TouchContentArea(getContentAreaRows(h));
            window.getContentPane().setBackground(ControlFormatter.getDefault().parseColor("#dark"));
            window.getContentPane().add(contentArea, BorderLayout.CENTER);
            
            // Fullscreen makes the frame undecorated and fixed in size; it is maximized only when
            // no position was given.
            if ("true".equals(PropertyUtils.getLaunchProperty("fullscreen"))) {
                if (position == null || position.isEmpty()) {
                    window.setExtendedState(JFrame.MAXIMIZED_BOTH);
                }
                window.setUndecorated(true);
                window.setResizable(false);
            }
            else {
                window.setResizable(true);
            }
            
            if (contentBounds != null) {
                // An undecorated frame takes the bounds directly. A decorated frame uses the width
                // and height as the content area's preferred size and then packs, so the
                // decorations are added around that size.
                if (window.isUndecorated()) {
                    window.setBounds(contentBounds);
                }
                else {
                    window.setLocation(contentBounds.x, contentBounds.y);
                    contentArea.setPreferredSize(new Dimension(contentBounds.width, contentBounds.height));
                    window.pack();
                }
            }
            
            workbench.addWorkbenchListener(new IWorkbenchListener() {

                // State is saved before the content area is detached and its tabs are closed, so
                // the saved file still records the open tabs.
                public boolean preShutdown(IWorkbench workbench, boolean forced) {
                    saveState();
                    contentArea.setWindow(null);
                    contentArea.closeAllTabs(true);
                    return true;
                }

                public void postShutdown(IWorkbench workbench) {
                }
                
            });
            // Restoring happens before the content area receives this window and before the frame
            // becomes visible.
            restoreState();
            contentArea.setWindow(this);
    
            window.setVisible(true);
            
            // Gestures are turned off only when the touchfix system property is exactly true.
            if ("true".equals(System.getProperty("touchfix"))) {
                com.tallarix.common.lnf.rice.util.integration.Platform.disableGestures(window);
            }
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void restoreState() {
        IFileStore store = IOUtils.getGlobalPluginFileStore("touch-window.xml", Activator.getDefault());
        InputStream stream = null;
        try {
            // A missing store or file leaves the content area as constructed, and read or parse
            // failures are ignored in the same way.
            if (store != null && store.fetchInfo().exists()){
                stream = IOUtils.openInputStreamSafe(store);
                IMemento memento = XMLMemento.createReadRoot(new InputStreamReader(stream));
                contentArea.restoreState(memento);
            }
        } catch (IOException e) {
            
        } catch (WorkbenchException e) {
            
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean openEditor(Object o) {
        // Passes null as the second argument to the content area.
        return contentArea.openEditor(o, null);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean closeEditor(Object o) {
        return contentArea.closeEditor(o);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setNavigationBarVisible(boolean visible) {
        // Before openWindows has run there is no content area, so nothing happens and no nav event
        // fires. Otherwise the event fires with old value !visible, even when the visibility did
        // not change.
        if (contentArea != null) {
            contentArea.setNavigationBarVisible(visible);
            firePropertyChange("nav", !visible, visible);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNavigationBarVisible() {
        if (contentArea != null) {
            return contentArea.isNavigationBarVisible();
        }
        return false;
    }
    
    /**
     * Returns the window bounds.
     * 
     * @return the window bounds
     */
    public Rectangle getWindowBounds() {
        // Returns null until openWindows has created the frame.
        if (window != null) {
            return window.getBounds();
        }
        return null;
    }
    
    public void setLockscreenState(boolean state) {
        // Locking shows a new lockscreen panel and unlocking removes the overlay. The event and
        // revalidation happen only when state differs from isLocked, and the event's new value
        // !isLocked equals state.
        displayOverlayScreen(state, state ? new LocksceenPanel() : null);
        if (isLocked != state) {
            firePropertyChange("lockscreen", isLocked, !isLocked);
            if (window != null) {
                window.validate();
            }
        }
        isLocked = state;
    }

    public void displayLoginView(JPanel view) {
        displayOverlayScreen(true, view);
        // The login panel is shown as the glass pane, in the same way as the lockscreen.
        setHasLoginView(true);
    }
    
    public void hideLoginView() {
        displayOverlayScreen(false, null);
        setHasLoginView(false);
    }
    
    private void setHasLoginView(boolean state) {
        if (hasLoginView != state) {
            if (window != null) {
                window.validate();
            }
        }
        hasLoginView = state;
    }
    
    /**
     * Like openWindows, it reruns itself on the event dispatch thread when called elsewhere, so
     * glass panes are swapped only there; it needs the frame to exist.
     */
    protected void displayOverlayScreen(final boolean state, final JPanel overlayScreen) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    displayOverlayScreen(state, overlayScreen);
                }
            });
            return;
        }
        if (state) {
            // The current pane is remembered so that hiding can restore it; hiding puts it back
            // only when one was remembered.
            previousGlassPane = window.getRootPane().getGlassPane();
            window.getRootPane().setGlassPane(overlayScreen);
            window.getRootPane().getGlassPane().setVisible(true);
        } else {
            Component glassPane = window.getRootPane().getGlassPane();
            if (glassPane != null && glassPane instanceof Container) {
                glassPane.setVisible(false);
                if (previousGlassPane != null) {
                    window.getRootPane().setGlassPane(previousGlassPane);
                }
            }
        }
    }

    /**
     * Returns 2 rows at or above TWO_RU_HEIGHT and 1 below it; for example, 484 gives 1 and 485
     * gives 2.
     */
    private static int getContentAreaRows(int height) {
        return (height >= TWO_RU_HEIGHT) ? 2 : 1;
    }
}
