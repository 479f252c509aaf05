/*
 * Command handler that opens the Walkabout editor in the active workbench page, with an icon
 * picked by the active theme.
 */
package com.tallarix.rice.walkabout;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.rice.dashboardsuite.editor.EmptyEditorInput;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowWalkabout extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		try
		{
			String theme = DBThemeManager.getInstance().getActiveTheme();
			// MATCH_ID reuses an editor with the same editor id that is already open; the theme
			// name is a folder in the icon path, so theme X loads icons/X/kangaroo.png.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new EmptyEditorInput("Walkabout", new URL("platform:/plugin/com.tallarix.rice.walkabout/icons/"+ theme + "/kangaroo.png"), true), "com.tallarix.rice.walkabout.editor.WalkaboutEditor", true, IWorkbenchPage.MATCH_ID);
		}
		catch (PartInitException e)
		{
			// Only an editor failure reaches the caller as ExecutionException; a malformed URL is
			// printed and execute still returns null.
			throw new ExecutionException("Can't open editor", e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
