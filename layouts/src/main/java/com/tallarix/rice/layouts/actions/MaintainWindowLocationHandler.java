/*
 * Toggles the layout manager's option to keep window location and keeps the checked state of the
 * menu item in step with it.
 */
package com.tallarix.rice.layouts.actions;

import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.model.LayoutManager;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class MaintainWindowLocationHandler extends AbstractHandler implements IHandler, IElementUpdater {
    public static final String COMMAND_ID = "com.tallarix.rice.layouts.maintainWindowLocation";

    public Object execute(ExecutionEvent event) throws ExecutionException {
        LayoutManager lm = Activator.getDefault().getLayoutManager();
        // Each run flips the stored flag: true becomes false, false becomes true.
        lm.setMaintainLocation(!lm.isMaintainLocation());
        return null;
    }

    public void updateElement(UIElement element, Map parameters) {
        LayoutManager lm = Activator.getDefault().getLayoutManager();
        // Reads the flag again on each update, so the check mark follows changes made anywhere.
        element.setChecked(lm.isMaintainLocation());
    }

}
