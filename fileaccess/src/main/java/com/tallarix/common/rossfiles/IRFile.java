package com.tallarix.common.rossfiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A file or folder, independent of the file system behind it.
 */
public interface IRFile {
    void delete() throws IOException;

    /**
     * Like the date, size and read-only flag below, as read by the last refreshInfo.
     */
    boolean exists();

    String getName();

    InputStream openRead() throws IOException;

    OutputStream openWrite() throws IOException;

    boolean isDirectory();

    Date getDateModified();

    long getSize();

    boolean isReadOnly();

    /** Reads the file information again (exists, date, size, read-only). */
    void refreshInfo();

    /** The folder's children, or null when this is not an existing folder. */
    IRFile[] getAllChildren();

    /** The named child, or null when this is not an existing folder. */
    IRFile getChildFile(String name);

    /** The parent folder, or null at the root. */
    IRFile getParent();
}
