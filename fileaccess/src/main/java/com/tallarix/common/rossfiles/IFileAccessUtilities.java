package com.tallarix.common.rossfiles;

/**
 * Finds files by name across the folders registered for them.
 */
public interface IFileAccessUtilities {
    /**
     * The files whose names match the regular expression, in every folder.
     */
    IRFile[] listFiles(String regex, boolean includeDirectories);

    /**
     * The file of that name, from the first folder that holds it.
     */
    IRFile getFile(String fileName);
}
