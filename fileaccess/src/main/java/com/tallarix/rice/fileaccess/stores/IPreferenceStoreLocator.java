package com.tallarix.rice.fileaccess.stores;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The Interface IPreferenceStoreLocator.
 */
public interface IPreferenceStoreLocator
{
    /**
     * Return the local preference store.
     *
     * @return the local preference store instance
     */
    public IPreferenceStore getLocalPreferenceStore();

    /**
     * Return the global preference store.
     *
     * @return the global preference store instance
     */
    public IPreferenceStore getGlobalPreferenceStore();

    /**
     * Return the user preference store.
     *
     * @return the user preference store instance
     */
    public IPreferenceStore getUserPreferenceStore();
}
