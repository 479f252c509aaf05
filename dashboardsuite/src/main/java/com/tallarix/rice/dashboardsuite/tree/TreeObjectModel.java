package com.tallarix.rice.dashboardsuite.tree;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * The icons of tree nodes in the Swing (touch) views: the look's folder icon for a node with
 * children, its leaf icon for the others.
 */
public class TreeObjectModel {
    public static final int DEFAULT_SIZE = 16;

    /** The icon of a node at the default size; {@code defaultIcon} for an object that is no node. */
    public static Icon getIconFor(Object element, Icon defaultIcon) {
        return getIconFor(element, defaultIcon, DEFAULT_SIZE);
    }

    /** The icon of a node scaled to size x size; {@code defaultIcon} for an object that is no node. */
    public static Icon getIconFor(Object element, Icon defaultIcon, int size) {
        if (!(element instanceof TreeObject)) {
            return defaultIcon;
        }
        Icon icon = UIManager.getIcon(element instanceof TreeParent ? "Tree.closedIcon" : "Tree.leafIcon");
        if (icon == null) {
            return defaultIcon;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }
}
