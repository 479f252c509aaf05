package com.tallarix.common.lnf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Formatting shared by DashBoard's Swing panels.
 */
public class UIUtils {
    /** The UIManager key of the dark panel background of the DashBoard look. */
    public static final String DARK_BACKGROUND = "JPanel.darkBackground";

    /**
     * Formats a panel that fills the bottom of a window: opaque, in the dark background when the
     * look defines one, with no border.
     */
    public static void formatBottomJPanel(JPanel panel) {
        panel.setOpaque(true);
        Color background = UIManager.getColor(DARK_BACKGROUND);
        if (background != null) {
            panel.setBackground(background);
        }
        panel.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Formats a component set into another panel: a lowered inset border.
     */
    public static void formatInsetJPanel(JComponent component) {
        component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    }
}
