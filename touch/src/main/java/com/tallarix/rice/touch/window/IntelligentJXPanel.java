package com.tallarix.rice.touch.window;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;

import org.jdesktop.swingx.JXPanel;

/**
 * NOT REALLY A GOOD NAME TO CALL THIS, BUT BASICALLY THIS IS TO EXTEND THE DEFAULT JXPANEL WITH
 * SOME ADDITIONAL BEHAVIOR NEEDED FOR I.E. EDITORS THAT WOULD BE CONTAINED INSIDE A SCROLLING VIEWPORT.
 * THE MOST IMPORTANT ASPECT IS TO BE ABLE TO GET THIS TO INTELLIGENTLY DETERMINE WHEN SCROLLERS MIGHT NEED
 * TO APPEAR OR DISAPPEAR.
 * 
 */
public class IntelligentJXPanel extends JXPanel
{
	private static final long serialVersionUID = 1486553695001281815L;


	public IntelligentJXPanel(LayoutManager laymgr)
	{
		super(laymgr);
	}


	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		Component parent = getParent();
		if (parent instanceof JViewport)
		{
			// we can handle this
			Component child = this.getComponent(0);
			if (child instanceof JComponent)
			{
				// Only an explicit Boolean.FALSE turns scrolling off; an unset property keeps
				// normal sizing.
				if (Boolean.FALSE.equals(((JComponent)child).getClientProperty("ScrollingEnabled")))
				{
					// Matching the visible area means the viewport never needs scrollbars.
					Rectangle rect = ((JViewport)parent).getViewRect();
					return new Dimension(rect.width, rect.height);
				}
			}
		}
		return super.getPreferredSize();
	}


	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.JXPanel#getScrollableTracksViewportHeight()
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		Component parent = this.getParent();
		// The panel must hold at least one component, or getComponent(0) throws.
		Component child = this.getComponent(0);
		if (child instanceof JComponent && 
				Boolean.FALSE.equals(((JComponent)child).getClientProperty("ScrollingEnabled")))
			return true;
		if (parent != null && child != null && child.getHeight() > 0)
		{
			double pHeight = parent.getHeight(), cHeight = child.getPreferredSize().height;
			double div = pHeight / cHeight;
			// Ratios near or above 1 mean the child almost fits: viewport 600 and child 500 give
			// 1.2 and track the height, while child 800 gives 0.75 and scrolls. Below 0.7 (child
			// 1000) JXPanel decides.
			if (div > 0.7)
			{
				if (cHeight <= pHeight)
					return true; // fill in the height
				else
					return false; // scroll it
			}
		}
		return super.getScrollableTracksViewportHeight();
	}


}
