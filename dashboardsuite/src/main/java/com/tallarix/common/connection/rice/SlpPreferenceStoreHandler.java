package com.tallarix.common.connection.rice;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.rice.fileaccess.Activator;
import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The network interfaces SLP (and what follows its choice) works on: the global preference
 * {@value #PREF_CHOSEN_NICS}, a comma-separated list of interface names; none chosen means all.
 * The system property of the same name gives the default, so a program outside the platform (the
 * standalone Walkabout) can choose too.
 */
public class SlpPreferenceStoreHandler {
    public static final String PREF_CHOSEN_NICS = "slp.nics";

    private static SlpPreferenceStoreHandler instance;

    private final IPreferenceStore store;

    private SlpPreferenceStoreHandler(IPreferenceStore store) {
        this.store = store;
        store.setDefault(PREF_CHOSEN_NICS, System.getProperty(PREF_CHOSEN_NICS, ""));
    }

    public static synchronized SlpPreferenceStoreHandler getInstance() {
        if (instance == null) {
            instance = new SlpPreferenceStoreHandler(Activator.getDefault() != null
                    ? PreferenceStoreLocatorFactory.getLocator().getGlobalPreferenceStore() : new PreferenceStore());
        }
        return instance;
    }

    public boolean isAllNicsRequiredForSlp() {
        return getChosenNICsFromStorage().isEmpty();
    }

    public Collection<NetworkInterfaceInfo> getChosenNICsFromStorage() {
        List<NetworkInterfaceInfo> nics = new ArrayList<NetworkInterfaceInfo>();
        for (String name : store.getString(PREF_CHOSEN_NICS).split(",")) {
            if (!name.isBlank()) {
                nics.add(new NetworkInterfaceInfo(name.trim()));
            }
        }
        return nics;
    }
}
