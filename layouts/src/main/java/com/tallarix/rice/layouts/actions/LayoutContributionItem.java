/*
 * Makes the saved-layout list a dynamic menu contribution by handing the workbench a single
 * RestoreSavedLayoutCI.
 */
package com.tallarix.rice.layouts.actions;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

public class LayoutContributionItem extends CompoundContributionItem {
    /**
     * One instance is created per contribution item, and every call returns it.
     */
    RestoreSavedLayoutCI layoutCI = new RestoreSavedLayoutCI();
    
    public LayoutContributionItem() {
        super();
    }

    public LayoutContributionItem(String id) {
        super(id);
    }

    protected IContributionItem[] getContributionItems() {
        return new IContributionItem[] {layoutCI};
    }
}
