/*
 * Callbacks for layout events: a refresh, a window reload, an added or removed layout, and changed
 * restore options.
 */
package com.tallarix.rice.layouts.model;

import org.eclipse.ui.IWorkbenchWindow;

public interface LayoutListener
{
	void layoutsRefreshed();
	void windowReloaded( IWorkbenchWindow window, LayoutListItem layout );
	void layoutAdded( LayoutListItem layout );
	void layoutRemoved( LayoutListItem layout );
	void restoreOptionsChanged( boolean maintainState, boolean maintainSize, boolean maintainLocation );
}
