/*
 * Covers an editor root panel with a frozen snapshot of its old content while new content loads,
 * then shows a message and a progress bar over that snapshot. A caller starts a load with
 * initForPanel or initForImage and keeps the returned token, updates the overlay with
 * showLoadLabel and showLoadProgress, and ends it with loadComplete. The validation token is the
 * shared state that marks the panel as active: while it is set, further init calls return the same
 * token instead of stacking a second overlay.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.swingbean.LayeredJPanel;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * A LoaderPanel that can be placed over an editor root panel while content is loading.
 */
public class TouchLoaderPanel extends JPanel implements ILoaderPanel {


	private static final long serialVersionUID = -8651071515585437509L;
	
	private JLabel label = null;
	private JProgressBar loadProgress = new JProgressBar();
	private boolean progressVisible = false;
	/**
	 * Identity token for the current load session; null means the overlay is inactive.
	 */
	private Object validationToken = null;
	private Component oldGlass;
	private boolean wasGlassVisible = false;

	public TouchLoaderPanel() {
		super();
		setLayout(new GridBagLayout());
	}


	public Object initForPanel(JComponent oldUI, boolean installInGlassPane)
	{
		if (validationToken != null)
			return validationToken;
		int oldWidth = oldUI.getWidth();
		int oldHeight = oldUI.getHeight();
		BufferedImage rebuildPlaceholder = null;
		// A snapshot is taken only for a displayed component with positive size, because a zero
		// width or height would make the BufferedImage constructor throw.
		if (oldUI.getRootPane() != null && oldWidth > 0 && oldHeight > 0)
		{
			BufferedImage placeholder = new BufferedImage(oldWidth, oldHeight, BufferedImage.TYPE_INT_RGB);
			Graphics g = placeholder.getGraphics();
			oldUI.paintAll(g);
			g.dispose();
			rebuildPlaceholder = placeholder;
		}
		return initForImage(rebuildPlaceholder, oldUI, installInGlassPane);
	}


	/**
	 * Walks up the parent chain recursively to the nearest panel marked EDITOR_ROOT, which
	 * TouchEditorArea sets on its wrapper panels; it returns null when no ancestor is marked.
	 */
	private AbsolutePanel getLayeredPane(Component comp)
	{
		// bubble up to the nearest editor root panel
		if (comp instanceof AbsolutePanel
				&& Boolean.TRUE.equals(((AbsolutePanel)comp).getClientProperty("EDITOR_ROOT")))
			return (AbsolutePanel)comp;
		else if (comp != null)
			return getLayeredPane(comp.getParent());
		return null;
	}
	
	public Object initForImage(BufferedImage rebuildPlaceholder, JComponent oldUI, boolean installInGlassPane)
	{
		if (validationToken != null)
			// already initialized
			return validationToken;
		// The token is set before the root lookup so that the failure path below can clear it,
		// leaving the panel uninitialized so a later call can try again.
		validationToken = new Object();
		if (installInGlassPane)
		{
			AbsolutePanel jrp = null;
			if (oldUI instanceof AbsolutePanel)
				jrp = (AbsolutePanel)oldUI;
			else
				jrp = getLayeredPane(oldUI);
			if (jrp == null)
			{
				validationToken = null;
				return null;
			}
			// Added with fill constraints, and its bounds are set at once so it covers the root
			// before the next layout pass.
			jrp.add(this, new AbsoluteLayoutManager.AbsoluteConstraints(0, 0, 0, 0, AbsoluteLayoutManager.FILL, AbsoluteLayoutManager.FILL));
			setBounds(new Rectangle(0, 0, jrp.getWidth(), jrp.getHeight()));
		}
		setOpaque(true);
		if (rebuildPlaceholder != null)
		{
			putClientProperty("bgImage", new ImageIcon(rebuildPlaceholder));		
			// With no scaling and a northwest anchor, the snapshot lines up pixel for pixel with
			// the UI it replaces.
			putClientProperty("bgFill", "none");
			putClientProperty("bgAnchor", "northwest");
		}
		setVisible(true);
		return validationToken;
	}

	
	public void showLoadLabel(String labelStr)
	{
		if (label == null)
		{
			label = new JLabel(labelStr, SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.TOP);
			label.putClientProperty("OutlineColor", Color.BLACK);
			label.setFont(label.getFont().deriveFont(20.0f));
			add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			// The filler in row 2 takes all the extra vertical weight, which pins the label to the
			// top; row 1 is left free for the progress bar.
			add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		else
		{
			label.setText(labelStr);
		}
	}

	public void showLoadProgress(String status)
	{
		// Progress is ignored until the panel has been initialized.
		if (validationToken == null)
			return;
		if (!progressVisible)
		{
			progressVisible = true;
			loadProgress.setIndeterminate(true);
			if (label == null)
			{
				showLoadLabel("Loading data, please wait...");
				loadProgress.setFont(label.getFont());
				loadProgress.setStringPainted(true);
				loadProgress.setString(status);
			}
			else
			{
				loadProgress.setFont(label.getFont());
				loadProgress.setStringPainted(true);
				loadProgress.setString(status);
			}
			// The components are cleared and re-added so the progress bar sits in row 1, between
			// the label and the filler.
			removeAll();
			// standard layout of label
			add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			add(loadProgress, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			ImageIcon imgIcon = (ImageIcon)getClientProperty("bgImage");
			if (imgIcon != null)
			{
				BufferedImage rebuildPlaceholder = null;
				if (imgIcon.getImage() instanceof BufferedImage)
					rebuildPlaceholder = (BufferedImage)imgIcon.getImage();
				if (rebuildPlaceholder != null)
				{
					// Draws on the snapshot image itself. Alpha 100 out of 255 darkens it by about
					// 39 percent, and only once per session, because progressVisible blocks a
					// second pass.
					Graphics g = rebuildPlaceholder.getGraphics();
					// darken with a translucent black
					g.setColor(new Color(0, 0, 0, 100));
					g.fillRect(0, 0, rebuildPlaceholder.getWidth(), rebuildPlaceholder.getHeight());
					g.dispose();
					putClientProperty("bgImage", new ImageIcon(rebuildPlaceholder));
				}
			}
			validate();
			// Paints synchronously instead of queuing a repaint, so the status can show while the
			// calling thread is still busy.
			paintImmediately(getVisibleRect());
		}
		else
		{
			loadProgress.setString(status);
			paintImmediately(getVisibleRect());
		}
	}

	public boolean isPanelVisible()
	{
		if (validationToken != null)
		{
			return true;
		}
		return false;
	}

	protected JLabel getLoadLabel()
	{
		return label;
	}

	protected JProgressBar getLoadProgress()
	{
		return loadProgress;
	}

	public void loadComplete()
	{
		loadComplete(null);
	}
	public void loadComplete(Object validationToken)
	{
		// A null token forces teardown. A token from an earlier session does not match and is
		// ignored, so it cannot remove a newer overlay.
		if (validationToken == null || validationToken == this.validationToken)
		{
			// force it even if the validationToken is not defined
			this.validationToken = null;
			setVisible(false);
			putClientProperty("bgImage", null);
			LayeredJPanel jrp = getLayeredPane(this);
			if (jrp != null)
				jrp.remove(this);
			removeAll();
			// reset the app data
			label = null;
			progressVisible = false;
		}
	}
}
