package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A grid of equal cells, each the size of the largest preferred size among the children (a
 * GridLayout that never stretches its cells to the container, unless {@code stretch} makes the
 * columns share the container's width). Rows or columns of 0 grow with the children. The grid lies
 * at the top or bottom of the container, by its alignment, and is centred across.
 */
public class StrictGridLayout implements LayoutManager {
    public enum Alignment {
        North, South
    }

    private final int rows, cols, hgap, vgap;
    private final boolean stretch;
    private final Alignment alignment;

    public StrictGridLayout(int rows, int cols, int hgap, int vgap, boolean stretch, Alignment alignment) {
        this.rows = rows;
        this.cols = cols;
        this.hgap = hgap;
        this.vgap = vgap;
        this.stretch = stretch;
        this.alignment = alignment;
    }

    /** Columns and rows for n children. */
    private int[] grid(int n) {
        int c = cols > 0 ? cols : Math.max(1, (n + Math.max(rows, 1) - 1) / Math.max(rows, 1));
        int r = rows > 0 && cols <= 0 ? rows : Math.max(1, (n + c - 1) / c);
        return new int[] { c, r };
    }

    private Dimension cell(Container parent) {
        Dimension cell = new Dimension();
        for (Component c : parent.getComponents()) {
            Dimension pref = c.getPreferredSize();
            cell.width = Math.max(cell.width, pref.width);
            cell.height = Math.max(cell.height, pref.height);
        }
        return cell;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        int[] grid = grid(parent.getComponentCount());
        Dimension cell = cell(parent);
        Insets in = parent.getInsets();
        return new Dimension(in.left + in.right + grid[0] * (cell.width + hgap) - hgap,
                in.top + in.bottom + grid[1] * (cell.height + vgap) - vgap);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        Component[] children = parent.getComponents();
        int[] grid = grid(children.length);
        Dimension cell = cell(parent);
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        if (stretch) {
            cell.width = Math.max(0, (width - (grid[0] - 1) * hgap) / grid[0]);
        }
        int gridWidth = grid[0] * (cell.width + hgap) - hgap;
        int gridHeight = grid[1] * (cell.height + vgap) - vgap;
        int x0 = in.left + (width - gridWidth) / 2;
        int y0 = alignment == Alignment.South ? parent.getHeight() - in.bottom - gridHeight : in.top;
        for (int i = 0; i < children.length; i++) {
            children[i].setBounds(x0 + (i % grid[0]) * (cell.width + hgap), y0 + (i / grid[0]) * (cell.height + vgap),
                    cell.width, cell.height);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }
}
