package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.Activator;

import org.eclipse.jface.action.Action;

/**
 * Auto connect: whether selecting a disconnectable object connects it. The state is the core
 * plug-in's preference {@value #PREF_AUTOCONNECT}.
 */
public class ToggleAutoConnectAction extends Action {
    public static final String PREF_AUTOCONNECT = "autoconnect";

    public ToggleAutoConnectAction() {
        super("Auto Connect", AS_CHECK_BOX);
        setChecked(Activator.getDefault().getPreferenceStore().getBoolean(PREF_AUTOCONNECT));
    }
}
