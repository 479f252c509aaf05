package com.tallarix.rice.fileaccess.stores;

import com.tallarix.rice.fileaccess.impl.FileStoreLocator;

/**
 * Manages creation of the file store locator for the entire application
 */
public class FileStoreLocatorFactory
{
    /**
     * Default created at class load; getLocator returns it until setLocator replaces it.
     */
    private static IFileStoreLocator mainLocator = new FileStoreLocator();

    /**
     * Gets the file store locator.
     * 
     * @return the file store locator
     */
    public static IFileStoreLocator getLocator()
    {
        return mainLocator;
    }

    /**
     * Sets the file store locator.
     * 
     * @param mainLocator
     *            the new file store locator
     */
    public static void setLocator(IFileStoreLocator mainLocator)
    {
        // Affects every later caller; null is stored as given.
        FileStoreLocatorFactory.mainLocator = mainLocator;
    }
}
