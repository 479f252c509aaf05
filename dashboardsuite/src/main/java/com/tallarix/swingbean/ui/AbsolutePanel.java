package com.tallarix.swingbean.ui;

import com.tallarix.swingbean.LayeredJPanel;

/**
 * A layered panel that places its children by {@link AbsoluteLayoutManager.AbsoluteConstraints}.
 */
public class AbsolutePanel extends LayeredJPanel {
    private static final long serialVersionUID = 1L;

    public AbsolutePanel() {
        super(new AbsoluteLayoutManager());
    }
}
