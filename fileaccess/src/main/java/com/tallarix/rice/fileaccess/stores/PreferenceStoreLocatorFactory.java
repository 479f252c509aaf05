package com.tallarix.rice.fileaccess.stores;

import com.tallarix.rice.fileaccess.impl.PreferenceStoreLocator;

/**
 * Manages creation of the preference store locator for the entire application
 */
public class PreferenceStoreLocatorFactory
{
    /**
     * Default built at class load; getLocator returns it until setLocator swaps it.
     */
    private static IPreferenceStoreLocator mainLocator = new PreferenceStoreLocator();

    /**
     * Gets the preference store locator.
     * 
     * @return the preference store locator
     */
    public static IPreferenceStoreLocator getLocator()
    {
        return mainLocator;
    }

    /**
     * Sets the preference store locator.
     * 
     * @param mainLocator
     *            the new preference store locator
     */
    public static void setLocator(IPreferenceStoreLocator mainLocator)
    {
        // All later callers see the new locator; null is not rejected.
        PreferenceStoreLocatorFactory.mainLocator = mainLocator;
    }
}
