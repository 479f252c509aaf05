/*
 * Paints a base icon with an overlay pinned to the bottom right of their combined bounds, which
 * take the larger of the two sizes in each direction.
 */
package com.tallarix.common.lnf.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with another one (a status badge) over its bottom right corner; either may be null.
 */
public class LayeredIcon implements Icon {
    private final Icon base;
    private final Icon overlay;

    public LayeredIcon(Icon base, Icon overlay) {
        this.base = base;
        this.overlay = overlay;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (base != null) {
            base.paintIcon(c, g, x, y);
        }
        if (overlay != null) {
            // The offset is the combined size minus the overlay's own, so a 32x32 base with a
            // 12x12 badge draws the badge at x+20, y+20.
            overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
        }
    }

    @Override
    public int getIconWidth() {
        // A null part counts as zero, so with both null the icon is 0x0.
        return Math.max(base == null ? 0 : base.getIconWidth(), overlay == null ? 0 : overlay.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(base == null ? 0 : base.getIconHeight(), overlay == null ? 0 : overlay.getIconHeight());
    }
}
