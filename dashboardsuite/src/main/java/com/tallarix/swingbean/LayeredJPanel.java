package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose children may overlap: the child added last lies on top.
 */
public class LayeredJPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public LayeredJPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Swing paints the child at index 0 last, so the newest goes there
        super.addImpl(comp, constraints, index < 0 ? 0 : index);
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }
}
