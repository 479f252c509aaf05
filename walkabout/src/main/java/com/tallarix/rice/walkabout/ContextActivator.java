/*
 * Registers a launcher entry for LaunchWalkaboutAction under the default NKGlobalTreeNode and
 * activates that node's context; stop does nothing.
 */
package com.tallarix.rice.walkabout;

import com.tallarix.nk.rice.tree.global.NKGlobalTreeNode;
import com.tallarix.rice.dashboardsuite.tree.ActionLauncherTreeObject;
import com.tallarix.rice.walkabout.editor.LaunchWalkaboutAction;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ContextActivator 
{
	public void start()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				NKGlobalTreeNode tn = NKGlobalTreeNode.getDefaultNode();
				tn.addChild(new ActionLauncherTreeObject(new LaunchWalkaboutAction()));
				tn.activateContext();
			}
		};
		// Inside a running workbench the change is queued on the SWT UI thread; otherwise it runs
		// at once on the caller's thread.
		if(PlatformUI.isWorkbenchRunning())
			Display.getDefault().asyncExec(r);
		else
			r.run();
	}

	public void stop() 
	{
	}
}
