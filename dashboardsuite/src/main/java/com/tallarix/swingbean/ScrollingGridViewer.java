package com.tallarix.swingbean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrolling grid with a toolbar panel above it.
 */
public class ScrollingGridViewer extends JPanel {
    private static final long serialVersionUID = 1L;

    private final ScrollingGrid grid;
    private final JPanel toolbar = new JPanel();
    private final JScrollPane scroller;

    public ScrollingGridViewer(ScrollingGrid grid) {
        super(new BorderLayout());
        this.grid = grid;
        scroller = new JScrollPane(grid);
        scroller.setBorder(null);
        add(toolbar, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
    }

    public ScrollingGrid getScrollingGrid() {
        return grid;
    }

    public JPanel getToolbarPanel() {
        return toolbar;
    }

    /** Scrolls the grid until the item shows, in the middle of the view when {@code center}. */
    public void scrollToComponent(Component item, boolean center) {
        Rectangle r = item.getBounds();
        if (center) {
            Rectangle view = scroller.getViewport().getViewRect();
            r = new Rectangle(r.x + r.width / 2 - view.width / 2, r.y + r.height / 2 - view.height / 2, view.width, view.height);
        }
        grid.scrollRectToVisible(r);
    }
}
