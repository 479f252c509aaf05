package com.tallarix.rice.fileaccess.stores;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Plugin;

/**
 * The Interface IFileStoreLocator.
 */
public interface IFileStoreLocator
{
    /**
     * Gets the global application state location.
     * 
     * @return the global application state location
     */
    public IFileStore getGlobalApplicationStateLocation();

    /**
     * Gets the user application state location.
     * 
     * @return the user application state location
     */
    public IFileStore getUserApplicationStateLocation();

    /**
     * Gets the global plugin state location.
     * 
     * @param plugin
     *            the plugin
     * @return the global plugin state location
     */
    public IFileStore getGlobalPluginStateLocation(Plugin plugin);

    /**
     * Gets the user plugin state location.
     * 
     * @param plugin
     *            the plugin
     * @return the user plugin state location
     */
    public IFileStore getUserPluginStateLocation(Plugin plugin);
}
