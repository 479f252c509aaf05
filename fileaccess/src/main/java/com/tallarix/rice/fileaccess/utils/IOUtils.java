package com.tallarix.rice.fileaccess.utils;

import com.tallarix.rice.fileaccess.stores.FileStoreLocatorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Plugin;

/**
 * A series of utility methods related to files and paths
 */
public class IOUtils
{
    /**
     * Opens a read-stream for the named file in the global application state
     * area.
     * 
     * @param path
     *            the path, relative to the global application state dir
     * @return an input stream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafeGlobal(String path) throws IOException
    {
        // Returns null instead of throwing when the file is absent, so callers must check for
        // null.
        return openInputStreamSafe(getGlobalApplicationFileStore(path));
    }

    /**
     * Open a read-stream for the named file in the global plugin state area.
     * 
     * @param path
     *            the path, relative to this plugin state dir
     * @param plugin
     *            the plugin which contains the resource
     * @return an input stream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafeGlobalPlugin(String path, Plugin plugin) throws IOException
    {
        return openInputStreamSafe(getGlobalPluginFileStore(path, plugin));
    }

    /**
     * Opens a read-stream for the named file in the user application state
     * area.
     * 
     * @param path
     *            the path, relative to the user application state dir
     * @return an input stream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafeUser(String path) throws IOException
    {
        return openInputStreamSafe(getUserApplicationFileStore(path));
    }

    /**
     * Opens a read-stream for the named file in the user plugin state area.
     * 
     * @param path
     *            the path, relative to this plugin state dir
     * @param plugin
     *            the plugin which contains the resource
     * @return an input stream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafeUserPlugin(String path, Plugin plugin) throws IOException
    {
        return openInputStreamSafe(getUserPluginFileStore(path, plugin));
    }

    /**
     * Open a file input stream if the file exists (otherwise returns
     * null) given an IFileStore.
     * 
     * @param store
     *            the store
     * @return an input stream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafe(IFileStore store) throws IOException
    {
        // EFS.NONE with no monitor opens the stream with default options and cannot be cancelled.
        return openInputStreamSafe(store, EFS.NONE, null);
    }

    /**
     * Open a file input stream if the file exists (otherwise returns
     * null) given an IFileStore.
     * 
     * @param store
     *            the store
     * @param options
     *            only valid option is EFS.NONE
     * @param monitor
     *            to allow cancellations
     * @return an InputStream if the file exists (otherwise null)
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static InputStream openInputStreamSafe(IFileStore store, int options, IProgressMonitor monitor)
        throws IOException
    {
        // A null store and a missing file both give null. The file can still vanish between this
        // check and the open, which then fails with an IOException.
        if ((store != null) && store.fetchInfo().exists())
        {
            try
            {
                return store.openInputStream(options, monitor);
            }
            catch (CoreException ex)
            {
                IOException ioException = new IOException("Unable to open InputStream");
                // Keeps the CoreException as the cause, so its status is not lost when it crosses
                // the IOException-only signature.
                ioException.initCause(ex);

                throw ioException;
            }
        }

        // Reached only when the store is null or the file does not exist.
        return null;
    }

    /**
     * Open an output stream to write file to a path in the global application
     * state area.
     * 
     * @param path
     *            the path, relative to the global application state dir
     * @return the output stream
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static OutputStream openOutputStreamSafeGlobal(String path) throws IOException
    {
        // Never returns null. The file is created if absent, and any other existing content is
        // replaced because EFS.NONE does not append.
        return openOutputStreamSafe(getGlobalApplicationFileStore(path));
    }

    /**
     * Open an output stream to write file to a path in the global plugin state
     * area.
     * 
     * @param path
     *            the path, relative to this plugin state dir
     * @param plugin
     *            the plugin which contains the resource
     * @return the output stream
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static OutputStream openOutputStreamSafeGlobalPlugin(String path, Plugin plugin) throws IOException
    {
        return openOutputStreamSafe(getGlobalPluginFileStore(path, plugin));
    }

    /**
     * Open an output stream to write file to a path in the user application
     * state area.
     * 
     * @param path
     *            the path, relative to the user application state dir
     * @return the output stream
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static OutputStream openOutputStreamSafeUser(String path) throws IOException
    {
        return openOutputStreamSafe(getUserApplicationFileStore(path));
    }

    /**
     * Open an output stream to write file to a path in the user plugin state
     * area.
     * 
     * @param path
     *            the path, relative to this plugin state dir
     * @param plugin
     *            the plugin which contains the resource
     * @return the output stream
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static OutputStream openOutputStreamSafeUserPlugin(String path, Plugin plugin) throws IOException
    {
        return openOutputStreamSafe(getUserPluginFileStore(path, plugin));
    }

    /**
     * Open a file output stream to write to the file given an
     * IFileStore.
     * 
     * @param store
     *            the store
     * @return the output stream
     * @throws IOException
     *             if the file can't be opened for any reason
     */
    public static OutputStream openOutputStreamSafe(IFileStore store) throws IOException
    {
        return openOutputStreamSafe(store, EFS.NONE, null);
    }

    /**
     * Open a file output stream to write to to the file given an
     * IFileStore. The parent directory is created if it does not exist.
     * 
     * @param store
     *            the store
     * @param options
     *            valid options are EFS.APPEND or EFS.NONE
     * @param monitor
     *            to allow cancellations
     * @return the output stream
     * @throws IOException
     *             if the directory that would contain it can't be created, or
     *             if it can't be opened for any other reason
     */
    public static OutputStream openOutputStreamSafe(IFileStore store, int options, IProgressMonitor monitor)
        throws IOException
    {
        // The store must not be null: store.fetchInfo() is called without a check, unlike the
        // input variant.
        try
        {
            if (!store.fetchInfo().exists())
            {
                // need to make sure directory exists.
                if (!store.getParent().fetchInfo().exists())
                {
                    // Without EFS.SHALLOW, mkdir also creates any missing ancestors, so deep
                    // relative paths work on first write.
                    store.getParent().mkdir(EFS.NONE, monitor);
                }

                // nothing to append to for a new file
                if (options == EFS.APPEND)
                {
                    // Appending to a file that does not exist yet is turned into a plain create.
                    options = EFS.NONE;
                }
            }

            // With EFS.NONE an existing file is truncated, and with EFS.APPEND new bytes go after
            // the current content.
            return store.openOutputStream(options, monitor);
        }
        catch (CoreException ex)
        {
            IOException ioException = new IOException("Unable to open InputStream");
            ioException.initCause(ex);

            throw ioException;
        }
    }

    /**
     * Returns a relative file store (relative to the user-app-state-location
     * specified during the file store locator setup). Does not create any files
     * or directories at that point.
     * 
     * @param relPath
     *            the rel path
     * @return the user app file store
     */
    public static IFileStore getUserApplicationFileStore(String relPath)
    {
        // Builds a handle only; it neither checks that the path exists nor creates anything.
        return FileStoreLocatorFactory.getLocator().getUserApplicationStateLocation().getChild(relPath);
    }

    /**
     * Returns a relative file store (relative to the
     * global-app-state-location specified during the file store locator setup).
     * Does not create any files or directories at that point.
     * 
     * @param relPath
     *            the relative path
     * @return the global app file store
     */
    public static IFileStore getGlobalApplicationFileStore(String relPath)
    {
        return FileStoreLocatorFactory.getLocator().getGlobalApplicationStateLocation().getChild(relPath);
    }

    /**
     * Gets the user plugin file store.
     * 
     * @param relPath
     *            the relative path
     * @param plugin
     *            the plugin
     * @return the user plugin file store
     */
    public static IFileStore getUserPluginFileStore(String relPath, Plugin plugin)
    {
        // Unlike the application variants, the state location depends on the given plugin.
        return FileStoreLocatorFactory.getLocator().getUserPluginStateLocation(plugin).getChild(relPath);
    }

    /**
     * Gets the global plugin file store.
     * 
     * @param relPath
     *            the relative path
     * @param plugin
     *            the plugin
     * @return the global plugin file store
     */
    public static IFileStore getGlobalPluginFileStore(String relPath, Plugin plugin)
    {
        return FileStoreLocatorFactory.getLocator().getGlobalPluginStateLocation(plugin).getChild(relPath);
    }
}
