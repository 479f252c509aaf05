package com.tallarix.rice.fileaccess.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;

/**
 * State file utility methods
 */
public class StateFileUtils
{
    /**
     * Gets the state file dir.
     * 
     * @param stateType
     *            the state file type (Layouts, Environments, etc)
     * @return an IFileStore store pointing to the state file directory
     */
    public static IFileStore getStateFileDir(String stateType)
    {
        // The state type is taken as a directory directly under the user application state area,
        // for example "/Layouts".
        return IOUtils.getUserApplicationFileStore("/" + stateType);
    }

    /**
     * Returns an array of strings - names.
     * 
     * @param stateType
     *            the state file type (Layouts, Environments, etc)
     * @param includeHidden
     *            not used; files starting with "." are always excluded
     * @return String array containing state files names (excluding .xml
     *         extension)
     */
    public static String[] getStateFileNames(String stateType, boolean includeHidden)
    {
        // Each name is the file name minus ".xml", so "Layout 2.xml" becomes "Layout 2".
        // includeHidden has no effect.
        IFileStore stores[] = getStateFiles(stateType, includeHidden);
        String storeNames[] = new String[stores.length];
        for (int index = 0; index < storeNames.length; index++)
        {
            storeNames[index] = getStateName(stores[index]);
        }

        // Sorts case-insensitively, so "beta" comes after "Alpha". Nulls cannot occur here because
        // getStateFiles keeps only ".xml" files.
        Arrays.sort(storeNames, new Comparator<String>()
        {
            public int compare(String o1, String o2)
            {
                // nulls come first
                if (o1 == null && o2 != null)
                {
                    return -1;
                }
                else if (o1 != null && o2 == null)
                {
                    return 1;
                }
                else if (o1 == o2)
                {
                    return 0;
                }
                else
                {
                    // straight String comparison
                    return o1.compareToIgnoreCase(o2);
                }
            }
        });

        return storeNames;
    }

    /**
     * Returns an array of IFileStores representing a State Type directory. If
     * there is an error, or the directory does not exist, an empty array is
     * returned.
     * 
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @param includeHidden
     *            not used; files starting with "." are always excluded
     * @return the state files, sorted by name
     */
    public static IFileStore[] getStateFiles(String stateType, boolean includeHidden)
    {
        // Never returns null. A missing directory or any exception while listing gives an empty
        // array.
        IFileStore stateDir = getStateFileDir(stateType);

        /*
         * this method is fault tolerant -- whenever there is an exception or
         * error condition, it returns an empty list.
         */
        if (stateDir.fetchInfo().exists())
        {
            try
            {
                IFileStore files[] = stateDir.childStores(EFS.NONE, null);
                List<IFileStore> fileList = new ArrayList<IFileStore>(files.length);

                for (int index = 0; index < files.length; index++)
                {
                    if (!files[index].fetchInfo().isDirectory())
                    {
                        // Only plain files ending in lower-case ".xml" and not starting with "."
                        // are kept, so "A.XML" and ".x.xml" are skipped.
                        if (files[index].getName().endsWith(".xml") && !files[index].getName().startsWith("."))
                        {
                            fileList.add(files[index]);
                        }
                    }
                }

                IFileStore[] storeFiles = fileList.toArray(new IFileStore[fileList.size()]);

                // Sorted by state name ignoring case, which gives the same order as
                // getStateFileNames.
                Arrays.sort(storeFiles, new Comparator<IFileStore>()
                {
                    public int compare(IFileStore o1, IFileStore o2)
                    {
                        // nulls come first
                        if (o1 == null && o2 != null)
                        {
                            return -1;
                        }
                        else if (o1 != null && o2 == null)
                        {
                            return 1;
                        }
                        else if (o1 == o2)
                        {
                            return 0;
                        }
                        else
                        {
                            // straight IFileStore comparison
                            return getStateName(o1).compareToIgnoreCase(getStateName(o2));
                        }
                    }
                });

                return storeFiles;
            }
            catch (Exception ex)
            {
                // fall through to return an empty list.
            }
        }

        return new IFileStore[0];
    }

    /**
     * Checks if a state file exists in the appropriate State Type directory.
     * 
     * @param name
     *            the relative name of the state file (relative to certain fixed
     *            app directory).
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @return boolean - True if the file exists. False otherwise
     */
    public static boolean stateFileExists(String name, String stateType)
    {
        // Goes through getStateFile, which creates the name-checker directory as a side effect. An
        // invalid name therefore reports false.
        IFileStore store = getStateFile(name, stateType);

        if (store != null)
        {
            if (store.fetchInfo().exists())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether a state file name is valid or not.
     * 
     * @param name
     *            the state file name
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @return true, if is valid name
     */
    public static boolean isValidStateFileName(String name, String stateType)
    {
        // The name must not be null, because startsWith is called before any guard.
        if (name.startsWith("."))
        {
            return false;
        }

        if (getStateFile(name, stateType) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the name (without the ".xml" extension) of an IFileStore
     * representing an XML file. Returns null if the IFileStore is null or its
     * name does not have a .xml extension.
     * 
     * @param store
     *            the store
     * @return the state name
     */
    public static String getStateName(IFileStore store)
    {
        if (store != null && store.getName().toLowerCase().endsWith(".xml"))
        {
            // Cuts the last four characters. The test is case-insensitive, so both "Env.xml" and
            // "Env.XML" give "Env".
            return store.getName().substring(0, store.getName().length() - 4);
        }

        return null;
    }

    /**
     * Gets the unique state file name.
     * 
     * @param prefix
     *            the prefix name
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @return next unique state file name, sans xml (files that start with
     *         "Layout 1.xml", "Layout 2.xml", etc.) - returns the next logical
     *         state prefix
     */
    public static IFileStore getNextStateFile(String prefix, String stateType)
    {
        // build prefix pattern -- "prefix\s(\d+).xml"
        IFileStore files[] = getStateFiles(stateType, false);
        int maxNumber = 0;

        if (files != null)
        {
            // \Q...\E makes the prefix and ".xml" match literally. Only names of the exact form
            // "<prefix> <digits>.xml" count.
            Pattern pat = Pattern.compile("\\Q" + prefix + " " + "\\E" + "(\\d+)" + "\\Q" + ".xml" + "\\E");

            // get each file's next file number.
            // keep the largest next file number, +1
            for (int index = 0; index < files.length; index++)
            {
                Matcher mat = pat.matcher(files[index].getName());

                if (mat.matches())
                {
                    int number = Integer.parseInt(mat.group(1));

                    if (number > maxNumber)
                    {
                        maxNumber = number;
                    }
                }
            }

            // One more than the highest number found: with "Layout 1.xml" and "Layout 3.xml" the
            // result is "Layout 4". With no matches it is "Layout 1".
            maxNumber++;
        }
        else
        {
            // no checks done, so return one.
            maxNumber = 1;
        }

        return getStateFile(prefix + " " + maxNumber, stateType);
    }

    /**
     * Checks to see if a state file is valid in the appropriate State Type
     * directory. If valid, then an IFileStore is returned that refers to it.
     * The check is done by creating and deleting a file of the same name in a
     * "name-checker" directory, which is created if needed.
     * 
     * @param name
     *            the relative name of the state file (relative to certain fixed
     *            app directory).
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @return an IFileStore representing a State file, null if this name is not
     *         valid
     */
    public static IFileStore getStateFile(String name, String stateType)
    {
        // The handle is built before validation; it is returned unchanged only if the probe below
        // succeeds.
        IFileStore store = IOUtils.getUserApplicationFileStore(stateType + "/" + name + ".xml");

        try
        {
            // The name-checker directory sits beside the state files and is created before the
            // name is checked. This happens even for names that are rejected.
            IFileStore nameChecker = store.getParent().getChild("name-checker").mkdir(EFS.NONE, null);
            File nameCheckerDir = nameChecker.toLocalFile(EFS.NONE, null);

            if (!nameCheckerDir.exists())
            {
                nameCheckerDir.mkdir();
            }

            // Blank names and names holding either path separator are rejected before any probe
            // file is touched.
            if ((name.trim().length() == 0) || (name.indexOf('/') >= 0) || (name.indexOf('\\') >= 0))
            {
                return null;
            }

            // The name is tried as a real file in the name-checker directory, so the file system
            // decides which characters are allowed.
            File retFile = new File(nameCheckerDir.getAbsolutePath() + File.separator + name + ".xml");

            if (!retFile.exists())
            {
                boolean result = retFile.createNewFile();

                if (result)
                {
                    // The probe file is removed right away, so name-checker stays empty after a
                    // successful check.
                    retFile.delete();
                }
                else
                {
                    return null;
                }
            }
            else if (!retFile.canWrite())
            {
                return null;
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a null name, makes the name count as invalid rather than
            // throwing.
            return null;
        }

        return store;
    }

    /**
     * Renames the given state file to the given new name.
     * 
     * @param oldName
     *            the old name (sans extension)
     * @param newName
     *            the new name (sans extension)
     * @param stateType
     *            the State Type (Layouts, Environments, etc)
     * @return true, if successful
     */
    public static boolean renameStateFile(String oldName, String newName, String stateType)
    {
        try
        {
            // Names that differ only in case give false, so a case-only rename is never performed.
            if (oldName.compareToIgnoreCase(newName) == 0)
            {
                // names are the same, ignoring case,
                // so do nothing.
                return false;
            }

            IFileStore store = getStateFile(oldName, stateType);
            IFileStore newStore = getStateFile(newName, stateType);

            // An invalid new name stops here. An invalid old name leaves store null, and the move
            // then fails into the catch below.
            if (newStore == null)
            {
                return false;
            }

            // EFS.OVERWRITE replaces any existing state file that already has the new name.
            store.move(newStore, EFS.OVERWRITE, null);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
