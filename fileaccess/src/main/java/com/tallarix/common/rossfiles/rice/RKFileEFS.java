/*
 * Wraps an EFS IFileStore as an IRFile and turns CoreException into IOException. exists,
 * getDateModified, getSize and isReadOnly share one IFileInfo that is fetched on first use and is
 * replaced only by refreshInfo, so their answers can be stale after the file changes. isDirectory
 * fetches fresh info on every call. Equality follows the wrapped store, so sets treat two wrappers
 * of one store as the same file.
 */
package com.tallarix.common.rossfiles.rice;

import com.tallarix.common.rossfiles.IRFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;

public class RKFileEFS implements IRFile {
    private IFileStore file;
    /**
     * Null until first needed; from then on it is a snapshot until refreshInfo is called.
     */
    private IFileInfo fileInfo;
    
    private String repNull(String value) {
        // Keeps message text free of the word "null" when the name or the exception message is
        // missing.
        return (value != null) ? value : "";
    }
    
    public RKFileEFS(IFileStore fileStore) {
        this.file = fileStore;
    }
                
    
    @Override
    public void delete() throws IOException {
        try {
            file.delete(0, null);
        } catch (CoreException core) {
            throw new IOException(MessageFormat.format("Unable to delete file \"{0}\"\n{1}", repNull(getName()), repNull(core.getMessage())));
        }
    }

    @Override
    public boolean exists() {
        if (fileInfo == null) {
            fileInfo = file.fetchInfo();
        }
        // Example: exists() returns false, then openWrite creates the file; exists() keeps
        // returning false until refreshInfo is called.
        return fileInfo.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }    
    
    @Override
    public InputStream openRead() throws IOException {
        try {
            return file.openInputStream(0, null);
        } catch (CoreException core) {
            throw new IOException(repNull(core.getMessage()));
        }
    }

    @Override
    public OutputStream openWrite() throws IOException {
        try {
            return file.openOutputStream(0, null);
        } catch (CoreException core) {
            throw new IOException(repNull(core.getMessage()));
        }
    }

    @Override
    public boolean isDirectory() {
        // Not cached, so this can disagree with exists() when the cached info is stale.
        return file.fetchInfo().isDirectory();
    }

    @Override
    public Date getDateModified() {
        if (fileInfo == null) {
            fileInfo = file.fetchInfo();
        }
        return new Date(fileInfo.getLastModified());
    }

    @Override
    public long getSize() {
        if (fileInfo == null) {
            fileInfo = file.fetchInfo();
        }
        return fileInfo.getLength();
    }

    @Override
    public boolean isReadOnly() {
        if (fileInfo == null) {
            fileInfo = file.fetchInfo();
        }
        return fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY);
    }

    @Override
    public void refreshInfo() {
        // Call this after writing or deleting so the cached getters see the new state.
        fileInfo = file.fetchInfo();
    }

    public IFileStore getFileStore() {
        return this.file;
    }
    
    // if 2 files are the same they map to the same filestore, so returning true
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RKFileEFS) {
            if(((RKFileEFS)obj).getFileStore().equals(this.getFileStore())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // The offset keeps the hash consistent with equals, because equal stores give equal
        // hashes.
        return file.hashCode() + 1;
    }

	@Override
	public IRFile[] getAllChildren() {
		// Returns null for a missing path, for a non-directory and for a listing failure alike, so
		// callers cannot tell these cases apart.
		if (!this.exists() || !this.isDirectory()) return null;
		try {
			IFileStore[] stores = this.file.childStores(0, null);
			if (stores != null) {
				IRFile[] children = new IRFile[stores.length];
				for (int i = 0; i < stores.length; i++) {
					children[i] = new RKFileEFS(stores[i]);
				}
				return children;
			} else {
				return null;
			}
		} catch (CoreException ce) {
			return null;
		}		
	}

	@Override
	public IRFile getChildFile(String name) {
		if (!this.exists() || !this.isDirectory()) return null;
		IFileStore store = this.file.getChild(name);
		// The child is only wrapped, not checked for existence.
		return new RKFileEFS(store);
	}

	@Override
	public IRFile getParent() {
		// A root store has no parent, so the result is null there.
		if (this.file.getParent() == null) {
			return null;
		}
		return new RKFileEFS(this.file.getParent());
	}
}
