/*
 * Starts and stops the plug-in, keeping one shared instance and one LayoutManager that the action
 * classes reach through getDefault().getLayoutManager(). On start it builds the manager, then runs
 * a setup step that registers a shutdown hook, which saves the active window as ".Workbench
 * Restore", and restores a layout into the active window, or into the first window opened if none
 * is active yet. If the workbench is not running yet, a daemon thread polls for it and queues the
 * setup step on the display thread. Stop clears the shared instance, and that also ends the
 * polling.
 */
package com.tallarix.rice.layouts;

import com.tallarix.rice.dashboardsuite.util.PropertyUtils;
import com.tallarix.rice.layouts.model.LayoutManager;
import com.tallarix.rice.layouts.model.LayoutPersistenceService;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
    /**
     * Records restore failures from the setup step.
     */
    private static Logger cat = LoggerFactory.getLogger(Activator.class);
    
	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.rice.layouts"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Created in start and set to null in stop; the workbench listeners check it for null because
	 * they stay registered after stop has cleared it.
	 */
	private LayoutManager layoutManager;
	
	/**
	 * The constructor
	 */
	public Activator() {
        // Set at construction, so getDefault returns this instance even before start has run.
        plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		LayoutPersistenceService.verifyPlatformContract();
		// The manager must exist before the setup step below runs, because every listener in that
		// step uses it.
		layoutManager = new LayoutManager();
		
        // Reads the active window and registers workbench listeners, so it needs a running
        // workbench: it runs directly when one exists and is otherwise queued with asyncExec.
        final Runnable runnable = new Runnable() {
            public void run() {
                // Internal save/restore
                PlatformUI.getWorkbench().addWorkbenchListener( new IWorkbenchListener() {
                    public void postShutdown(IWorkbench workbench) {
                    }
                    // Saves the active window under the name that the startup restore falls back
                    // to; returning true means no shutdown is ever vetoed, even when there is no
                    // window to save.
                    public boolean preShutdown(IWorkbench workbench, boolean forced) {
                        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                        if( window!=null && layoutManager!=null )
                            layoutManager.saveWorkbenchWindow( window, ".Workbench Restore" );
                        return true;
                    }
                } );
                
                // With an active window the restore happens now; with none, a window listener
                // waits for a window to open.
                if( PlatformUI.getWorkbench().getActiveWorkbenchWindow()!=null ) {
                    // The same launch property is both a switch and a layout name: the value
                    // "true" skips restoring, and any other value is tried as a layout to load.
                    if( "true".equals(PropertyUtils.getLaunchProperty("workbench.defaultrestore", "-layout") ) )
                        return;// skip the default restore when the property is "true"
                    // restore the active window
                    if( layoutManager!=null ) {
                        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        try {
                            String layout = PropertyUtils.getLaunchProperty("workbench.defaultrestore", "-layout");
                            // No property, or a name with no saved layout, falls back to the
                            // shutdown save; for example, "Trading" with no such layout restores
                            // ".Workbench Restore".
                            if( layout!=null && layoutManager.layoutExists(layout) ) {
                                layoutManager.restoreWorkbenchWindow( window, layout, false, true );
                            } else
                                layoutManager.restoreWorkbenchWindow( window, ".Workbench Restore", false, true );
                        } catch( Exception e ) {
                            cat.error( "Unable to restore window.", e );
                        }
                    }
                } else {
                    // restore new windows
                    PlatformUI.getWorkbench().addWindowListener( new IWindowListener() {
                        // Limits the restore to the first window opened after registration; later
                        // windows open unchanged.
                        private boolean windowRestored = false;
                        public void windowActivated(IWorkbenchWindow window) {
                        }
                        public void windowClosed(IWorkbenchWindow window) {
                        }
                        public void windowDeactivated(IWorkbenchWindow window) {
                        }
                        public void windowOpened(IWorkbenchWindow window) {
                            if( "true".equals(PropertyUtils.getLaunchProperty("workbench.defaultrestore", "-layout") ) )
                                return;// skip the default restore when the property is "true"
                            if( windowRestored==false && layoutManager!=null ) {
                                // Set before the restore starts, so a restore that fails is not
                                // tried again on the next window.
                                windowRestored = true;
                                try {
                                    String layout = PropertyUtils.getLaunchProperty("workbench.defaultrestore", "-layout");
                                    if( layout!=null && layoutManager.layoutExists(layout) ) {
                                        layoutManager.restoreWorkbenchWindow( window, layout, false, true );
                                    } else
                                        layoutManager.restoreWorkbenchWindow( window, ".Workbench Restore", false, true );
                                } catch( Exception e ) {
                                    cat.error( "Unable to restore window.", e );
                                }
                            }
                        }
                    } );
                }
            }
        };
        
        if( PlatformUI.isWorkbenchRunning() )
            runnable.run();
        else {
            // wait for the workbench to start, then run on the UI thread
            Thread myThread = new Thread( new Runnable() {
                public void run() {
                    try {
                        // Polls every 100 ms; once stop has cleared the shared instance the loop
                        // ends, even if the workbench never came up.
                        while( getDefault()==Activator.this ) {
                            if( PlatformUI.isWorkbenchRunning() ) {
                                // Queues the setup step on the UI thread and stops polling.
                                PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
                                break;
                            }
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } );
            // As a daemon thread, the poller never keeps the JVM alive on its own.
            myThread.setDaemon(true);
            myThread.start();
        }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Clearing the instance first also ends the polling thread at its next check.
		plugin = null;
		layoutManager.removeAllLayoutListeners();
		layoutManager = null;
		super.stop(context);
	}
	
	/**
	 * Returns null before start and after stop.
	 */
	public LayoutManager getLayoutManager() {
	    return layoutManager;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
