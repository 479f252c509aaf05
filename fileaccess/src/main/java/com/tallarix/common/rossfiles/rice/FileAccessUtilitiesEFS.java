/*
 * Resolves file names and file listings across a default directory plus extra directories, each
 * registered under a file name regular expression, and wraps each store it finds in RKFileEFS.
 * Registrations live in an insertion-ordered set keyed only by the pattern text, so registering a
 * pattern again replaces its directory and moves it to the end. listFiles gathers matching
 * children from every existing registered directory and then from the default directory. getFile
 * tries the registered directories whose pattern matches the name, creating any that are missing,
 * before it falls back to the default directory.
 */
package com.tallarix.common.rossfiles.rice;

import com.tallarix.common.rossfiles.IFileAccessUtilities;
import com.tallarix.common.rossfiles.IRFile;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;

public class FileAccessUtilitiesEFS implements IFileAccessUtilities {
    /**
     * Always listed last by listFiles, and the fallback location for getFile.
     */
    private IFileStore defaultDir;
    
    // Pairs a directory with the file name pattern it serves; identity is the pattern only
    private class FileMatchPair {
        private IFileStore dir;
        private String fileRegex;
        
        public FileMatchPair(String fileRegex, IFileStore dir) {
            this.fileRegex = fileRegex;
            this.dir = dir;
        }
        
        public IFileStore getDir() {
            return dir;
        }
        
        public String getMatchString() {
            return fileRegex;
        }
        
        /**
         * String.matches needs the whole name to match, so "cfg.*" matches "cfg.xml" but "fg" does
         * not.
         */
        public boolean matches(String fileName) {
            return fileName.matches(fileRegex);
        }
        
        /**
         * Hash and equality use only the pattern, so a pair built with a null directory can still
         * find and remove a registered one.
         */
        public int hashCode() {
            return fileRegex.hashCode();
        }
        
        public boolean equals(Object other) {
            if (other instanceof FileMatchPair) {
                return this.getMatchString().equals(((FileMatchPair) other).getMatchString());
            } else {
                return false;
            }
        }
    }
    
    /**
     * Insertion order sets the order in which getFile searches and listFiles collects.
     */
    private Set<FileMatchPair> baseDirs = new LinkedHashSet<FileMatchPair>();
    
    public FileAccessUtilitiesEFS(IFileStore defaultDir) {
        this.defaultDir = defaultDir;
    }
    
    public boolean registerAdditionalDir(IFileStore baseDir, String matchingRegex) {
        IFileInfo fileInfo = baseDir.fetchInfo();
        // A missing path or a directory is accepted; a path that exists as a plain file is refused
        // with false and leaves the registrations unchanged.
        if (!fileInfo.exists() || fileInfo.isDirectory()) {
            // The old pair must go first: the set treats pairs with the same pattern as equal, so
            // add alone would keep the old directory.
            removeAdditionalDir(matchingRegex);
            baseDirs.add(new FileMatchPair(matchingRegex, baseDir));
            return true;
        } else {
            return false;
        }
    }
    
    public void removeAdditionalDir(String matchingRegex) {
        // The directory argument is ignored by equals, and a pattern that is not registered is a
        // no-op.
        baseDirs.remove(new FileMatchPair(matchingRegex, null));
    }
    
    private void addToCol(Collection<IRFile> rkFileCol, IFileStore[] stores, Pattern pattern, boolean includeDirectories) {
        for (int i = 0; i < stores.length; i++) {
            if (pattern.matcher(stores[i].getName()).matches()) {
                // Short-circuiting means the store info is fetched only when directories must be
                // filtered out.
                if (includeDirectories || !stores[i].fetchInfo().isDirectory()) {
                    rkFileCol.add(new RKFileEFS(stores[i]));
                }
            }
        }
    }
    
    public IRFile[] listFiles(String regex, boolean includeDirectories) {
        try {
            // A set drops wrappers of the same store, so a directory registered and also used as
            // default yields each child once, in first-found order.
            Collection<IRFile> rkFileCol = new LinkedHashSet<IRFile>();
            // An invalid regex throws PatternSyntaxException, which this method does not catch.
            Pattern pattern = Pattern.compile(regex);
            Iterator<FileMatchPair> it = baseDirs.iterator();
            while (it.hasNext()) {
                IFileStore store = it.next().getDir();
                IFileInfo info = store.fetchInfo();
                // Unlike getFile, missing registered directories are skipped here, not created.
                if (info.exists() && info.isDirectory()) {
                    try {
                        addToCol(rkFileCol, store.childStores(0, null), pattern, includeDirectories);
                    } catch (CoreException e) {
                        // a folder that cannot be listed adds nothing; the others still do
                    }
                }
            }
            // A CoreException from the default directory discards everything already collected,
            // and the method returns an empty array.
            addToCol(rkFileCol, defaultDir.childStores(0, null), pattern, includeDirectories);
            return rkFileCol.toArray(new IRFile[rkFileCol.size()]);
        } catch (CoreException e) {
            return new IRFile[0];
        }
        
    }
    
    // Returns the first existing file of that name in a matching registered directory.
    // If none exists there, returns the default directory's file when it exists, otherwise
    // the candidate from the last matching directory (or the default one if none matched).
    public IRFile getFile(String fileName) {
        RKFileEFS tmpFile;
        IRFile retFile = null;
        Iterator<FileMatchPair> itPairs = baseDirs.iterator();
        FileMatchPair pair;
        boolean skip;
        // Example: with ".*\.xml" to A and "cfg.*" to B registered in that order,
        // getFile("cfg.xml") checks A/cfg.xml, then B/cfg.xml. If neither exists, it returns
        // default/cfg.xml when that exists, otherwise B/cfg.xml.
        while (itPairs.hasNext()) {
            pair = itPairs.next();
            if (pair.matches(fileName)) {
                skip = false;
                if (!pair.getDir().fetchInfo().exists()) {
                    try {
                        // A missing matching directory is created so that the returned candidate
                        // can later be written; if creating it fails, the pair is skipped.
                        pair.getDir().mkdir(0, null);
                    } catch (CoreException e) {
                        skip = true;
                    }
                }
                if (!skip) {
                    tmpFile = new RKFileEFS(pair.getDir().getChild(fileName));
                    if (tmpFile.exists()) {
                        return tmpFile;
                    }
                    // Later matching directories overwrite this candidate, so the last matching
                    // one wins when no file exists.
                    retFile = tmpFile;
                }
            }
        }
        tmpFile = new RKFileEFS(defaultDir.getChild(fileName));
        return (retFile != null && !tmpFile.exists()) ? retFile : tmpFile;
    }
}
