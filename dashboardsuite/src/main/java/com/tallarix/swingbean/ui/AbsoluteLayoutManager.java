/*
 * Lays out children from per-component constraints kept in a map. addLayoutComponent records them,
 * layoutContainer turns them into bounds inside the parent's insets, and preferredLayoutSize takes
 * the farthest right and bottom edge of any child. Components added without constraints of this
 * type fill the whole content area.
 */
package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child at a position with a size; a size of {@link #FILL} stretches the child to the
 * container's edge, less the right or bottom inset of its constraints.
 */
public class AbsoluteLayoutManager implements LayoutManager2 {
    /** A width or height that fills the container. */
    public static final int FILL = -100001;

    /** Where a child lies: left, top, right inset, bottom inset, width, height (a size or FILL). */
    public static class AbsoluteConstraints {
        /**
         * These fields are package-visible and fixed once built; right and bottom matter only when
         * the matching size is FILL.
         */
        final int x, y, right, bottom, width, height;

        public AbsoluteConstraints(int x, int y, int right, int bottom, int width, int height) {
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
        }
    }

    private final Map<Component, AbsoluteConstraints> constraints = new HashMap<Component, AbsoluteConstraints>();

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        // Any other constraint, including null or a string name, becomes (0,0,0,0,FILL,FILL), so
        // the child covers the whole content area.
        constraints.put(comp, constraint instanceof AbsoluteConstraints ? (AbsoluteConstraints) constraint
                : new AbsoluteConstraints(0, 0, 0, 0, FILL, FILL));
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        // w and h are the content area inside the insets; FILL sizes are measured from it.
        int w = parent.getWidth() - in.left - in.right, h = parent.getHeight() - in.top - in.bottom;
        for (Component c : parent.getComponents()) {
            AbsoluteConstraints ac = constraints.get(c);
            if (ac != null) {
                // Example: a 400-wide parent with zero insets and constraints x=10, right=5, width
                // FILL gives width 400-10-5=385; a child with no entry in the map keeps its old
                // bounds.
                c.setBounds(in.left + ac.x, in.top + ac.y, ac.width == FILL ? w - ac.x - ac.right : ac.width,
                        ac.height == FILL ? h - ac.y - ac.bottom : ac.height);
            }
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = new Dimension();
        for (Component c : parent.getComponents()) {
            AbsoluteConstraints ac = constraints.get(c);
            if (ac != null) {
                Dimension pref = c.getPreferredSize();
                // For FILL the child's own preferred width plus its right inset counts, so x=10,
                // preferred width 100 and right=5 need 115.
                size.width = Math.max(size.width, ac.x + (ac.width == FILL ? pref.width + ac.right : ac.width));
                size.height = Math.max(size.height, ac.y + (ac.height == FILL ? pref.height + ac.bottom : ac.height));
            }
        }
        Insets in = parent.getInsets();
        size.width += in.left + in.right;
        size.height += in.top + in.bottom;
        return size;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension();
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Constraints live only in the map and nothing is cached, so there is nothing to clear.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
