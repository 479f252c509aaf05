/*
 * Locates state folders on the local file system. The global application folder is the parent of
 * this bundle's state location, a plugin folder is that plugin's state location, and each user
 * variant adds "users/" plus the user name beneath it and creates that folder. Each method returns
 * null when a piece it needs is missing or the folder cannot be created. The user field is never
 * changed within this class.
 */
package com.tallarix.rice.fileaccess.impl;

import com.tallarix.rice.fileaccess.Activator;
import com.tallarix.rice.fileaccess.stores.IFileStoreLocator;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreLocator implements IFileStoreLocator {
    private static Logger cat = LoggerFactory.getLogger(FileStoreLocator.class);
    
    private IFileSystem fileSystem;
    /**
     * Every user location resolves under "users/default" because nothing here reassigns this
     * field.
     */
    private String user = "default";
    
    public FileStoreLocator() {
        fileSystem = EFS.getLocalFileSystem();
    }
    
    @Override
    public IFileStore getGlobalApplicationStateLocation() {
        if (fileSystem == null) return null;
        Activator activator = Activator.getDefault();
        if (activator == null) return null;
        IPath pluginLocation = activator.getStateLocation();
        if (pluginLocation == null) return null;
        // Drops the last path segment, so a state path a/b/c gives a/b, the folder shared by all
        // plugins.
        IPath globalPath = pluginLocation.uptoSegment(pluginLocation.segmentCount() - 1);
        return fileSystem.getStore(globalPath);
    }
    
    @Override
    public IFileStore getGlobalPluginStateLocation(Plugin plugin) {
        if (fileSystem == null) return null;
        return fileSystem.getStore(plugin.getStateLocation());
    }
    
    @Override
    public IFileStore getUserApplicationStateLocation() {
        IFileStore fs = getGlobalApplicationStateLocation();
        if (fs == null) return null;
        fs = fs.getChild("users/" + user);
        try {
            // Called without EFS.SHALLOW, so missing parent folders are created too, and an
            // existing folder causes no error.
            fs.mkdir(0, null);
            return fs;
        } catch (CoreException ex) {
            // A failure is logged, and the null return tells callers that no usable folder exists.
            cat.error("Exception while get application state location.", ex);
            return null;
        }
    }
    
    @Override
    public IFileStore getUserPluginStateLocation(Plugin plugin) {
        IFileStore fs = getGlobalPluginStateLocation(plugin);
        if (fs == null) return null;
        fs = fs.getChild("users/" + user);
        try {
            fs.mkdir(0, null);
            return fs;
        } catch (CoreException ex) {
            cat.error("Exception while get plugin state location.", ex);
            return null;
        }
    }
}
