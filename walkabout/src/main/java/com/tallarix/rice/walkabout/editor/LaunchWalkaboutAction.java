/*
 * Provides a workbench action that opens the Walkabout editor in the active page. Both the
 * action's own icon and the editor input's icon come from the kangaroo image in the current icon
 * theme folder.
 */
package com.tallarix.rice.walkabout.editor;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.rice.dashboardsuite.editor.EmptyEditorInput;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class LaunchWalkaboutAction extends Action {

	public LaunchWalkaboutAction(){
		super("Show Walkabout", AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.tallarix.rice.walkabout", "icons/"+DBThemeManager.getIconThemeFolder()+"/kangaroo.png"));
	}

	@Override
	public void run(){
		try {
			String theme = DBThemeManager.getIconThemeFolder();
			// MATCH_ID matches open editors by editor id only, so a second run activates the
			// existing Walkabout editor instead of opening another.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
					new EmptyEditorInput("Walkabout", new URL("platform:/plugin/com.tallarix.rice.walkabout/icons/"+theme+"/kangaroo.png"), true),
					"com.tallarix.rice.walkabout.editor.WalkaboutEditor", true, IWorkbenchPage.MATCH_ID);
		} catch (PartInitException | MalformedURLException e) {
			// Failures are only printed, and the action then does nothing.
			e.printStackTrace();
		}
	}
}
