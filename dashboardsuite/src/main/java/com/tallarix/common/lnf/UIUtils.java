package com.tallarix.common.lnf;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;

import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Formatting, icons and sizes shared by DashBoard's Swing panels. The sizes grow in the large
 * font mode that {@link UISetup#loadSwingUI(boolean)} sets.
 */
public class UIUtils {
    /** The UIManager key of the dark panel background of the DashBoard look. */
    public static final String DARK_BACKGROUND = "JPanel.darkBackground";

    static volatile boolean largeFonts;

    public static boolean isLargeFonts() {
        return largeFonts;
    }

    /** Whether the classic (light) DashBoard look is chosen rather than the modern (dark) one. */
    public static boolean isClassicUI() {
        return UISetup.LNF_MODE[UISetup.CLASSIC].equals(System.getProperty(UISetup.LNF_PROPERTY));
    }

    /** The DashBoard logo. */
    public static Icon getDashBoardIcon() {
        return new ImageIcon(UIUtils.class.getResource("/icons/dashboard-logo.png"));
    }

    /** The DashBoard background picture, shown where no content is yet. */
    public static ImageIcon getDashBoardBackground() {
        return new ImageIcon(UIUtils.class.getResource("/icons/dashboard-background.png"));
    }

    public static Icon getLockIcon() {
        return getThemedIcon("lock.png");
    }

    public static Icon getTabSwitchIcon() {
        return getThemedIcon("tab-switch.png");
    }

    public static Icon getBackIcon() {
        return getThemedIcon("back.png");
    }

    /** An icon of the active theme (icons/THEME/NAME), else of the default theme. */
    private static Icon getThemedIcon(String name) {
        URL url = UIUtils.class.getResource("/icons/" + DBThemeManager.getIconThemeFolder() + "/" + name);
        return new ImageIcon(url != null ? url : UIUtils.class.getResource("/icons/" + DBThemeManager.DEFAULT_THEME + "/" + name));
    }

    /** The size of the icons of the touch window's drawers. */
    public static int getIconSize() {
        return largeFonts ? 64 : 32;
    }

    /** The width (and height) of an item of the touch window's Tab Switch. */
    public static int getTouchItemWidth() {
        return largeFonts ? 300 : 200;
    }

    /** The size of a tree node in the touch window. */
    public static Dimension getTouchTreeObjectDim() {
        return largeFonts ? new Dimension(375, 60) : new Dimension(250, 40);
    }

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
