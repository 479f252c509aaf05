package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * A grid of items of equal size that scrolls one way (across, unless {@code vertical}): either a
 * fixed number of rows and columns fills the visible area, or cells of a fixed size fill it as
 * they fit. Items are placed along the lines that do not scroll, then line after line.
 */
public class ScrollingGrid extends JPanel implements Scrollable {
    private static final long serialVersionUID = 1L;

    private final int rows, cols, hgap, vgap;
    private final Dimension cell;
    private final boolean vertical;

    /** Rows x cols items fill the visible area. */
    public ScrollingGrid(int rows, int cols, int hgap, int vgap, boolean vertical) {
        this(rows, cols, null, hgap, vgap, vertical);
    }

    /** Cells of this size, as many as the visible area holds. */
    public ScrollingGrid(Dimension cell, int hgap, int vgap, boolean vertical) {
        this(0, 0, cell, hgap, vgap, vertical);
    }

    private ScrollingGrid(int rows, int cols, Dimension cell, int hgap, int vgap, boolean vertical) {
        super(null);
        this.rows = rows;
        this.cols = cols;
        this.cell = cell;
        this.hgap = hgap;
        this.vgap = vgap;
        this.vertical = vertical;
    }

    public void addComponent(Component c) {
        add(c);
        revalidate();
        repaint();
    }

    public void clear() {
        removeAll();
        revalidate();
        repaint();
    }

    public Component[] getAllComponents() {
        return getComponents();
    }

    private Dimension visible() {
        Container parent = getParent();
        return parent instanceof JViewport ? parent.getSize() : getSize();
    }

    private Dimension cellSize() {
        if (cell != null) {
            return cell;
        }
        Dimension v = visible();
        return new Dimension(Math.max(1, (v.width - (cols - 1) * hgap) / cols), Math.max(1, (v.height - (rows - 1) * vgap) / rows));
    }

    /** The number of items on a line that does not scroll. */
    private int perLine() {
        if (cell == null) {
            return vertical ? cols : rows;
        }
        Dimension v = visible();
        return Math.max(1, vertical ? (v.width + hgap) / (cell.width + hgap) : (v.height + vgap) / (cell.height + vgap));
    }

    @Override
    public void doLayout() {
        Dimension c = cellSize();
        int perLine = perLine();
        Component[] items = getComponents();
        for (int i = 0; i < items.length; i++) {
            int line = i / perLine, pos = i % perLine;
            int x = (vertical ? pos : line) * (c.width + hgap), y = (vertical ? line : pos) * (c.height + vgap);
            items[i].setBounds(x, y, c.width, c.height);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension c = cellSize();
        int perLine = perLine();
        int lines = (getComponentCount() + perLine - 1) / perLine;
        return vertical ? new Dimension(perLine * (c.width + hgap) - hgap, Math.max(0, lines * (c.height + vgap) - vgap))
                : new Dimension(Math.max(0, lines * (c.width + hgap) - hgap), perLine * (c.height + vgap) - vgap);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        Dimension c = cellSize();
        return vertical ? c.height + vgap : c.width + hgap;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return vertical ? visibleRect.height : visibleRect.width;
    }

    /** Fills the view across, and along while it is shorter than the view. */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return vertical || visible().width > getPreferredSize().width;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return !vertical || visible().height > getPreferredSize().height;
    }
}
