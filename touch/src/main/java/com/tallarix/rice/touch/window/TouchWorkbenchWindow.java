/*
 * Owns the Swing JFrame that hosts the touch UI inside the Eclipse workbench, and exposes the
 * latest instance through a static accessor. openWindows runs on the event dispatch thread. It
 * installs the look and feel, builds the frame from the position and fullscreen launch properties,
 * creates the TouchContentArea, restores its state from touch-window.xml and registers the window
 * as a service. Editor requests are delegated to the content area. Closing the frame closes the
 * workbench on the SWT display thread, and a pre-shutdown hook saves state and closes all tabs.
 * Lock and login screens are shown by swapping the frame's glass pane and remembering the previous
 * one.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UISetup;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.utils.ILoaderPanelFactory;
import com.tallarix.common.touch.virtualkeyboard.SharedKeyboard;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.system.AbstractWindowManager;
import com.tallarix.rice.dashboardsuite.system.LocksceenPanel;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.touch.TouchActivator;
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

public class TouchWorkbenchWindow extends AbstractWindowManager implements ILoaderPanelFactory {

	/**
	 * Set by the constructor, so the most recently built instance wins. It is null until one is
	 * built.
	 */
	private static TouchWorkbenchWindow shared;

	public static TouchWorkbenchWindow getShared() {
		return shared;
	}

	/**
	 * Content heights of 485 or more get two rows of content.
	 */
	static private final int TWO_RU_HEIGHT = 485;
	
	private boolean hasLoginView = false;

	private JFrame window;
	private IWorkbench workbench;
	private TouchContentArea contentArea;
	private Component previousGlassPane;
	
	/**
	 * Sets system properties before any window exists. db.ui-index falls back to "0" when the
	 * ui-index launch property is absent.
	 */
	public TouchWorkbenchWindow() {
		shared = this;
		System.setProperty("db.usealternateui", "true");
		System.setProperty("db.blockingconnect","true");

		String index = PropertyUtils.getLaunchProperty("ui-index");
		if(index != null)
			System.setProperty("db.ui-index", index);
		else
			System.setProperty("db.ui-index","0");
	}

	/**
	 * Returns false only when opening or writing the file throws IOException. A failure while
	 * closing the stream is ignored and still returns true.
	 */
	public boolean saveState() {
		XMLMemento memento = XMLMemento.createWriteRoot("touchwindow");
		contentArea.saveState(memento);
		IFileStore store = IOUtils.getGlobalPluginFileStore("touch-window.xml", Activator.getDefault());
		OutputStream stream = null;
		try {
			stream = IOUtils.openOutputStreamSafe(store);
			memento.save(new PrintWriter(stream));
		} catch (IOException e) {
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return true;
	}

	public ILoaderPanel createLoaderPanel() {
		return new TouchLoaderPanel();
	}

	public boolean hasEditorFor(Object source) {
		return contentArea.hasEditorFor(source);
	}

	public boolean activateEditorFor(Object source) {
		return contentArea.activateEditorFor(source);
	}

	public TouchContentArea getContentArea() {
		return contentArea;
	}

	private void installUI() {
		String bigFontProp = PropertyUtils.getLaunchProperty("bigfonts");
		// High DPI is used only when bigfonts is exactly "big".
		boolean highDPI = bigFontProp != null && "big".equals(bigFontProp);
		try {
			IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
			if (preferences.contains("lnfmode")) // Set LNF from preferences if
													// set
				System.setProperty("dashboard.lnf", UISetup.LNF_MODE[preferences.getInt("lnfmode")]);
			UISetup.loadSwingUI(highDPI);
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
	}

	public boolean openWindows(final IWorkbench workbench) {
		// Off the event thread, the call re-queues itself and returns true at once, before any
		// window exists.
		if (!SwingUtilities.isEventDispatchThread()) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					openWindows(workbench);
				}
			});
			return true;
		}
		this.workbench = workbench;
		// The frame is built only on the first call. Later calls only replace the workbench
		// reference.
		if (window == null) {
			installUI();
			window = new JFrame();
			((JComponent) window.getContentPane()).putClientProperty("Popups.Resize", Boolean.FALSE);
			// The default size is 1440x230. It is replaced when the position property supplies
			// bounds.
			window.setSize(1440, 230);
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.addWindowListener(new WindowListener() {
				public void windowOpened(WindowEvent e) {
				}

				public void windowClosing(WindowEvent e) {
				}

				public void windowClosed(WindowEvent e) {
					// Workbench.close must run on the SWT UI thread, so it is handed to the
					// display rather than called from the Swing thread.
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
			String iconImages = Platform.getProduct().getProperty("windowImages");
			if (iconImages != null) {
				String[] imgs = iconImages.split(",");

				// Only the first entry of the comma-separated windowImages list is used.
				URL url = Platform.getProduct().getDefiningBundle().getResource(imgs[0]);
				try {
					window.setIconImage(ImageIO.read(url));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			window.getContentPane().setLayout(new BorderLayout());
			String position = PropertyUtils.getLaunchProperty("position");
			Rectangle contentBounds = null;
			int height = 0;
			if (position != null && !position.isEmpty()) {
				// Expects "x,y,w,h" split on a literal comma. Fewer than four parts are ignored,
				// extra parts are unused, and non-numeric parts throw NumberFormatException.
				// Example: "0,0,1920,540" gives those bounds and a height of 540.
				String[] split = position.split("\\Q,\\E");
				if (split.length >= 4) {
					int x = Integer.parseInt(split[0]);
					int y = Integer.parseInt(split[1]);
					int w = Integer.parseInt(split[2]);
					height = Integer.parseInt(split[3]);
					contentBounds = new Rectangle(x, y, w, height);
				}
			}

			// Without a position the height stays 0, giving one row. The 540 example gives two,
			// since 540 >= 485.
			contentArea = new TouchContentArea(getContentAreaRows(height));
			window.getContentPane().setBackground(ControlFormatter.getDefault().parseColor("#dark"));
			window.getContentPane().add(contentArea, BorderLayout.CENTER);

			// Fullscreen always means undecorated and fixed size. The window is maximized only
			// when no position was given.
			if ("true".equals(PropertyUtils.getLaunchProperty("fullscreen"))) {
				if (position == null || position.isEmpty()) {// If undecorated
																// without a
																// defined
																// position
					window.setExtendedState(JFrame.MAXIMIZED_BOTH);
				}
				window.setUndecorated(true);
				window.setResizable(false);
			} else {
				window.setResizable(true);
			}
			// An undecorated frame takes the bounds exactly. A decorated frame only moves there,
			// gives the content area the requested size and packs, so its borders are added around
			// that size.
			if (contentBounds != null) {
				if (window.isUndecorated()) {
					window.setBounds(contentBounds);

				} else {
					window.setLocation(contentBounds.x, contentBounds.y);
					contentArea.setPreferredSize(new Dimension(contentBounds.width, contentBounds.height));
					window.pack();
				}
			}

			workbench.addWorkbenchListener(new IWorkbenchListener() {

				public boolean preShutdown(IWorkbench iWorkbench, boolean force) {
					// Saving runs before closeAllTabs, so the memento records the tabs still open.
					saveState();
					contentArea.setWindow(null); // break link, bit of a bodge
					contentArea.closeAllTabs(true);
					return true;
				}

				public void postShutdown(IWorkbench iWorkbench) {

				}
			});

			// State is restored before the window link is set and the frame is shown.
			restoreState();
			contentArea.setWindow(this);
			window.setVisible(true);

			if ("true".equals(System.getProperty("touchfix"))) {
				com.tallarix.common.lnf.rice.util.integration.Platform.disableGestures(window);
			}

			// Uses the frame's actual width after sizing. The property is only ever set here,
			// never cleared.
			if (window.getWidth() <= 1080) {
				System.setProperty("NARROW_MODE", "true");
			}

			SharedKeyboard.install(window.getContentPane());

			// Registered only after the frame is visible and the keyboard is installed.
			TouchActivator.registerService(TouchWorkbenchWindow.class.getName(), this, null);
		}
		return true;
	}

	protected void restoreState() {
		IFileStore store = IOUtils.getGlobalPluginFileStore("touch-window.xml", Activator.getDefault());
		InputStream stream = null;
		try {
			// A missing file restores nothing. Read or parse errors are swallowed, leaving the
			// content area as constructed.
			if (store != null && store.fetchInfo().exists()) {
				stream = IOUtils.openInputStreamSafe(store);
				IMemento memento = XMLMemento.createReadRoot(new InputStreamReader(stream));
				contentArea.restoreState(memento);
			}
		} catch (IOException e) {
			// Ignore
		} catch (WorkbenchException e) {
			// Ignore
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	public boolean openEditor(Object o) {
		return contentArea.openEditor(o, null);
	}

	public boolean closeEditor(Object o) {
		return contentArea.closeEditor(o);
	}

	public void setNavigationBarVisible(boolean visible) {
		if (contentArea != null) {
			contentArea.setNavigationBarVisible(visible);
			// Fired with an old value of !visible even when visibility did not actually change.
			firePropertyChange("nav", !visible, visible);
		}
	}

	public boolean isNavigationBarVisible() {
		if (contentArea != null) {
			return contentArea.isNavigationBarVisible();
		}
		return false;
	}

	public Rectangle getWindowBounds() {
		if(window!= null)
			return window.getBounds();
		return null;
	}

	/**
	 * Each lock builds a new LocksceenPanel. The property event and validate happen only when the
	 * state flips, and the new value !isLocked equals state.
	 */
	public void setLockscreenState(boolean state) {
		JPanel lockScreen = state ? new LocksceenPanel() : null;
		displayOverlayScreen(state, lockScreen);
		if( isLocked != state){
			firePropertyChange("lockscreen", isLocked, !isLocked);
			if(window != null)
				window.validate();
		}
		isLocked = state;
	}
	
	public void displayLoginView(JPanel view){
		displayOverlayScreen(true, view);
		setHasLoginView(true);
	}
	
	public void hideLoginView(){
		displayOverlayScreen(false, null);
		setHasLoginView(false);
	}

	/**
	 * The window is validated only when the login view appears or disappears, not on repeated
	 * calls with the same state.
	 */
	private void setHasLoginView(boolean state) {
		// validate if gone from having a login view to not having a login
		// view
		if (hasLoginView != state) {
			if (window != null) {
				window.validate();			
			}
		}
		hasLoginView = state;
	}


	/**
	 * Showing records the current glass pane and installs the overlay. Hiding makes the current
	 * pane invisible and puts back the recorded one, if any.
	 */
	protected void displayOverlayScreen( final boolean state, final JPanel overlayScreen) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayOverlayScreen(state, overlayScreen);
				}
			});
			return;
		}
		if(state){
			previousGlassPane = window.getRootPane().getGlassPane();
			window.getRootPane().setGlassPane(overlayScreen);
			window.getRootPane().getGlassPane().setVisible(true);
		}else{
			final Component glassPane = window.getRootPane().getGlassPane();
			if ( glassPane != null && (glassPane instanceof Container) ) {
				glassPane.setVisible(false);
				if (previousGlassPane != null) {
					window.getRootPane().setGlassPane(previousGlassPane);
				}
			}
		}
	}

	/**
	 * Example: 485 gives 2, while 484 and 0 give 1.
	 */
	private static int getContentAreaRows(int height) {
		return height >= TWO_RU_HEIGHT ? 2 : 1;
	}
	
}
