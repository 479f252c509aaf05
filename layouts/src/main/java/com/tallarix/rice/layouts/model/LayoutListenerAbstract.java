/*
 * Implements every LayoutListener callback as an empty method, so a subclass overrides only the
 * events it cares about and ignores the rest. All five callbacks do nothing and return at once,
 * and the class holds no state. Being abstract, it must be subclassed, for example anonymously,
 * before it can be registered anywhere a LayoutListener is expected.
 */
package com.tallarix.rice.layouts.model;

import org.eclipse.ui.IWorkbenchWindow;

public abstract class LayoutListenerAbstract implements LayoutListener {

	public LayoutListenerAbstract()
	{}
	
	/* (non-Javadoc)
	 * @see com.tallarix.rice.layouts.model.LayoutListener#layoutsRefreshed()
	 */
	@Override
	public void layoutsRefreshed() {}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.layouts.model.LayoutListener#windowReloaded(org.eclipse.ui.IWorkbenchWindow, com.tallarix.rice.layouts.model.LayoutListItem)
	 */
	@Override
	public void windowReloaded(IWorkbenchWindow window, LayoutListItem layout) {}
	
	/* (non-Javadoc)
	 * @see com.tallarix.rice.layouts.model.LayoutListener#layoutAdded(com.tallarix.rice.layouts.model.LayoutListItem)
	 */
	@Override
	public void layoutAdded(LayoutListItem layout) {}
	
	/* (non-Javadoc)
	 * @see com.tallarix.rice.layouts.model.LayoutListener#layoutRemoved(com.tallarix.rice.layouts.model.LayoutListItem)
	 */
	@Override
	public void layoutRemoved(LayoutListItem layout) {}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.layouts.model.LayoutListener#restoreOptionsChanged(boolean, boolean, boolean)
	 */
	@Override
	public void restoreOptionsChanged(boolean maintainState, boolean maintainSize, boolean maintainLocation) {}
}
