package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The DashBoard perspective: the product tree beside the editor area; the plug-ins add their views.
 */
public class Perspective implements IPerspectiveFactory {
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);
        layout.addView(AdvancedProductTreeView.ID, IPageLayout.LEFT, 0.25f, layout.getEditorArea());
    }
}
