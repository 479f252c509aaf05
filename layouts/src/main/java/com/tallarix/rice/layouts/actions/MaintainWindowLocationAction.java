/*
 * Check-box action for the layout manager's maintain-location flag: the box starts from the flag's
 * current value, and each run copies the box state back.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class MaintainWindowLocationAction extends Action {
	
	public static final String ACTION_ID = "com.tallarix.rice.layouts.actions.MaintainWindowLocationAction"; //$NON-NLS-1$
	
	private final LayoutManager layoutManager; 

	public MaintainWindowLocationAction(String text, LayoutManager layoutManager) {
		super(text, IAction.AS_CHECK_BOX);
		this.layoutManager = layoutManager;
		setImageDescriptor(Activator.getImageDescriptor("/icons/maintain-location.png")); //$NON-NLS-1$
		setChecked(layoutManager.isMaintainLocation());
	}
	
	@Override
	public void run() {
		// By the time run fires the checked state is already toggled, so it is passed on as the
		// new setting.
		layoutManager.setMaintainLocation(isChecked());
	}
}
