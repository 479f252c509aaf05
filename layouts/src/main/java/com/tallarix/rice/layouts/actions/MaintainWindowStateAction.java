/*
 * Check-box action for the layout manager's maintain-state flag: the box starts from the stored
 * flag, and each run writes the box state back to the manager.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class MaintainWindowStateAction extends Action {

	public static final String ACTION_ID = "com.tallarix.rice.layouts.actions.MaintainWindowStateAction"; //$NON-NLS-1$

	private final LayoutManager layoutManager; 

	public MaintainWindowStateAction(String text, LayoutManager layoutManager) {
		super(text, IAction.AS_CHECK_BOX);
		this.layoutManager = layoutManager;
		setImageDescriptor(Activator.getImageDescriptor("/icons/maintain-state.png")); //$NON-NLS-1$
		setChecked(layoutManager.isMaintainState());
	}
	
	@Override
	public void run() {
		// isChecked already reflects the user's toggle here, so the manager receives the new
		// value.
		layoutManager.setMaintainState(isChecked());
	}
}
