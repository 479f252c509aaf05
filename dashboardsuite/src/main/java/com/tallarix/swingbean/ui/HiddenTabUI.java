/*
 * Removes the tab strip and content border from a tabbed pane by reporting a zero tab-area size
 * and zero insets and by painting neither area, so the selected page takes the pane's whole space.
 */
package com.tallarix.swingbean.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A tabbed pane look with no tab strip and no border: the program switches the tabs.
 */
public class HiddenTabUI extends BasicTabbedPaneUI {
    @Override
    protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
        return 0;
    }

    @Override
    protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
        return 0;
    }

    @Override
    protected Insets getContentBorderInsets(int tabPlacement) {
        // Zero insets let the page reach every edge of the pane.
        return new Insets(0, 0, 0, 0);
    }

    @Override
    protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    }
}
