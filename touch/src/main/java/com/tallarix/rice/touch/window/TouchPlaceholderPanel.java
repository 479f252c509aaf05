/*
 * Shows a "Waiting for <id>..." banner until the registry yields the object with the given
 * identifier, then stops listening and hands that object to the editor area's init. Both the
 * lookup queued on the event thread and the registry's added and identifiers-changed events lead
 * into objectRestored. That method moves itself onto the event dispatch thread, closes the panel
 * by setting the flag and removing the listener, and then calls contentArea.init. If the queued
 * lookup finds nothing, a scaled background logo is added under the banner. All instances share
 * one cached copy of that logo.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectRegistryListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Temporary panel used to open touch editors. Waits for the configuration
 * object to be restored, then opens the real editor panel
 **/
public class TouchPlaceholderPanel extends JPanel implements
		IIdentifiableObjectRegistryListener, IMustBeClosed {

	private static final long serialVersionUID = 2154412642580666145L;

	private TouchEditorArea contentArea;

	private String objectID;
	/**
	 * Volatile because objectRestored may read it on whatever thread delivers registry events,
	 * while close may set it on another.
	 */
	private volatile boolean closed = false;

	private IdentifiableObjectRegistry registry;

	/**
	 * Scaled once, to the content area's size at first use, and then reused by every later
	 * placeholder whatever its size.
	 */
	private static ImageIcon dbLogo = null;
	
	public TouchPlaceholderPanel(TouchEditorArea contentArea,
			final IdentifiableObjectRegistry registry,
			final String objectID) {
		this.objectID = objectID;
		this.contentArea = contentArea;
		setLayout(new BorderLayout());
		final JLabel jl = new JLabel("Waiting for " + objectID + "...",
				SwingConstants.CENTER);
		jl.setFont(new Font(UIManager.getDefaults().getFont("Label.font")
				.getName(), Font.BOLD, 18));
		jl.setBackground(Color.black);
		jl.setOpaque(true);
		add(jl, BorderLayout.NORTH);
		setOpaque(true);
		this.registry = registry;
		// The listener is registered before the queued lookup, so an object added in between still
		// reaches objectRestored.
		registry.addIdentifiableObjectRegistryListener(this);
		// wait for everything first, just for ordering
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A null result is ignored by objectRestored. If found here, the panel closes at
				// once and the check below skips the logo.
				objectRestored(registry.findIdentifiableObject(objectID));
				if(closed)
					return;
				if(dbLogo == null) {
					dbLogo = UIUtils.getDashBoardBackground();
					int contentWidth = contentArea.getWidth();
					int contentHeight = contentArea.getHeight();
					float iconAspectRatio = (float)dbLogo.getIconWidth() / dbLogo.getIconHeight();
					float contentAspectRatio = (float)contentWidth / contentHeight;
					int newIconWidth, newIconHeight;
					// Example: a 800x400 icon (ratio 2.0) in 1440x230 content (ratio about 6.26)
					// is height-bound. With a 30 px banner, the height is 230-30=200 and the width
					// is 400. A wider icon is instead fitted to the full content width.
					if(iconAspectRatio < contentAspectRatio) {
						newIconHeight = contentHeight - jl.getHeight();
						newIconWidth = (int)(newIconHeight * iconAspectRatio);
					} else {
						newIconWidth = contentWidth;
						newIconHeight = (int)(newIconWidth / iconAspectRatio);
					}
					dbLogo = new ImageIcon(dbLogo.getImage().getScaledInstance(newIconWidth, newIconHeight, Image.SCALE_SMOOTH));
				}
				add(new JLabel(dbLogo), BorderLayout.CENTER);
			}
		});
	}

	protected void objectRestored(final IIdentifiableObject o) {
		if (o == null || closed)
			return;
		// todo... this is ugly. Is there a way to listen for (even)
		// before a model?
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					objectRestored(o);
				}
			});
			return;
		}
		// Closing first sets the flag, so later events for the same object cannot call init again.
		close();
		contentArea.init(o);
	}

	public void identifiableObjectAdded(IIdentifiableObject object) {
		if (object == null)
			return;
		// The primary identifier is tried first, then every secondary identifier. The secondary
		// array may be null.
		if (objectID.equals(object.getPrimaryIdentifier()))
			objectRestored(object);
		String[] secondary = object.getSecondaryIdentifiers();
		if (secondary != null) {
			for (String id : secondary) {
				if (objectID.equals(id)) {
					objectRestored(object);
					return;
				}
			}
		}
	}

	/**
	 * An object whose identifiers change to include objectID later still opens the editor.
	 */
	public void identifiersChanged(IdentifiableObjectEvent e) {
		identifiableObjectAdded(e.identifiableObject);
	}

	public void identifiableObjectClosed(IdentifiableObjectEvent e) {
		// Don't care
	}

	public void close() {
		closed = true;
		registry.removeIdentifiableObjectRegistryListener(this);
	}

}
