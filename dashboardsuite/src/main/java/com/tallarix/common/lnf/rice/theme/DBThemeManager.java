package com.tallarix.common.lnf.rice.theme;

import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The DashBoard theme: its name is the folder of the themed icons (icons/THEME/...). It is the
 * global preference {@value #PREF_THEME}, {@value #DEFAULT_THEME} unless set.
 */
public class DBThemeManager {
    public static final String PREF_THEME = "dashboard.theme";
    public static final String DEFAULT_THEME = "default";

    private static final DBThemeManager instance = new DBThemeManager();

    public static DBThemeManager getInstance() {
        return instance;
    }

    public String getActiveTheme() {
        IPreferenceStore store = PreferenceStoreLocatorFactory.getLocator().getGlobalPreferenceStore();
        store.setDefault(PREF_THEME, DEFAULT_THEME);
        return store.getString(PREF_THEME);
    }

    public static String getIconThemeFolder() {
        return getInstance().getActiveTheme();
    }
}
