package com.tallarix.swingbean;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A scroll pane for an editor page that scrolls each way only when asked, with scroll bars wide
 * enough for a finger when {@code touchBars}.
 */
public class PageScrollingViewer extends JScrollPane {
    private static final long serialVersionUID = 1L;
    static final int TOUCH_BAR_WIDTH = 30;

    public PageScrollingViewer(JComponent view, boolean vertical, boolean horizontal, boolean touchBars) {
        super(view, vertical ? VERTICAL_SCROLLBAR_AS_NEEDED : VERTICAL_SCROLLBAR_NEVER,
                horizontal ? HORIZONTAL_SCROLLBAR_AS_NEEDED : HORIZONTAL_SCROLLBAR_NEVER);
        setBorder(null);
        if (touchBars) {
            getVerticalScrollBar().setPreferredSize(new Dimension(TOUCH_BAR_WIDTH, 0));
            getHorizontalScrollBar().setPreferredSize(new Dimension(0, TOUCH_BAR_WIDTH));
        }
        getVerticalScrollBar().setUnitIncrement(20);
        getHorizontalScrollBar().setUnitIncrement(20);
    }
}
