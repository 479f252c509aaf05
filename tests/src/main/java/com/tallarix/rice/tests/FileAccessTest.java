/*
 * Exercises the fileaccess plug-in against the running framework: the locator that places state
 * folders, the IOUtils stream helpers, the StateFileUtils name and numbering rules, the preference
 * store locator and the EFS-backed FileAccessUtilitiesEFS lookup. Every test works on real files
 * under the instance location, and most use a subfolder of their own ("listing", "numbering",
 * "renaming", "efs", "efs-list") so that one test's files stay out of another's listings. One test
 * replaces the shared locator in FileStoreLocatorFactory and puts the original back in a finally
 * block, because every later lookup goes through that single locator.
 */
package com.tallarix.rice.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.common.rossfiles.rice.FileAccessUtilitiesEFS;
import com.tallarix.common.rossfiles.rice.RKFileEFS;
import com.tallarix.rice.fileaccess.Activator;
import com.tallarix.rice.fileaccess.impl.FileStoreLocator;
import com.tallarix.rice.fileaccess.impl.PreferenceStoreLocator;
import com.tallarix.rice.fileaccess.stores.FileStoreLocatorFactory;
import com.tallarix.rice.fileaccess.stores.IFileStoreLocator;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.fileaccess.utils.StateFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The fileaccess plug-in inside the running framework. */
public class FileAccessTest {

    /**
     * Callers pass stores whose parent folders may not exist yet, such as root/default/a.grid
     * further down, so the test relies on openOutputStreamSafe creating them. Try-with-resources
     * closes the stream, which flushes the bytes before any later read.
     */
    static void write(IFileStore store, String text) throws IOException {
        try (OutputStream out = IOUtils.openOutputStreamSafe(store)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The caller's stream is owned and closed here, so callers open it inline in the argument. The
     * text is decoded as UTF-8 to match write.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The global state folder is the parent of this plug-in's state location, because
     * removeLastSegments(1) drops the bundle's own folder, and it lies under the instance
     * location. The user application folder is users/default below the global folder, while each
     * plug-in's user folder is users/default below that plug-in's own state location.
     */
    @Test
    public void stateLocationsComeFromTheBundleStateAreas() throws Exception {
        Plugin plugin = Activator.getDefault();
        IFileStore global = FileStoreLocatorFactory.getLocator().getGlobalApplicationStateLocation();
        assertEquals(EFS.getLocalFileSystem().getStore(plugin.getStateLocation().removeLastSegments(1)), global);
        assertTrue(global.toLocalFile(EFS.NONE, null).getPath().startsWith(Platform.getInstanceLocation().getURL().getPath()));
        assertEquals(global.getChild("users").getChild("default"),
                FileStoreLocatorFactory.getLocator().getUserApplicationStateLocation());
        IFileStore userPlugin = FileStoreLocatorFactory.getLocator().getUserPluginStateLocation(plugin);
        assertEquals(EFS.getLocalFileSystem().getStore(plugin.getStateLocation().append("users/default")), userPlugin);
        // Nothing in this test creates the folder, so the assertion expects
        // getUserPluginStateLocation itself to have made it.
        assertTrue("user folders are created on demand", userPlugin.fetchInfo().isDirectory());
    }

    /**
     * The anonymous FileStoreLocator overrides only the user application location. The assertion
     * then shows that IOUtils resolves names through the factory's current locator.
     */
    @Test
    public void aSwappedLocatorServesTheFileUtilities() throws Exception {
        IFileStore other = EFS.getLocalFileSystem().getStore(Activator.getDefault().getStateLocation().append("swapped"));
        IFileStoreLocator original = FileStoreLocatorFactory.getLocator();
        FileStoreLocatorFactory.setLocator(new FileStoreLocator() {
            @Override
            public IFileStore getUserApplicationStateLocation() {
                return other;
            }
        });
        try {
            assertEquals(other.getChild("a.txt"), IOUtils.getUserApplicationFileStore("a.txt"));
        } finally {
            // This restores the original even when the assertion fails; otherwise every later test
            // would resolve its user files under "swapped".
            FileStoreLocatorFactory.setLocator(original);
        }
    }

    @Test
    public void streamsOpenOnlyOnExistingFilesAndCreateTheirFolder() throws Exception {
        // The "Safe" input opener returns null for a missing file instead of throwing.
        assertNull(IOUtils.openInputStreamSafeUser("io/missing.txt"));
        Plugin plugin = Activator.getDefault();
        // Neither io nor io/new exists beforehand, so the stream opener must create both folders.
        try (OutputStream out = IOUtils.openOutputStreamSafeUserPlugin("io/new/file.txt", plugin)) {
            out.write('x');
        }
        assertEquals("x", read(IOUtils.openInputStreamSafeUserPlugin("io/new/file.txt", plugin)));
        // Both reads return the same byte, which shows that the user-plugin name and
        // getUserPluginStateLocation(plugin).getChild(...) resolve to one file.
        assertEquals("x", read(IOUtils.openInputStreamSafe(
                FileStoreLocatorFactory.getLocator().getUserPluginStateLocation(plugin).getChild("io/new/file.txt"))));
    }

    @Test
    public void stateFilesAreTheSortedVisibleXmlFiles() throws Exception {
        IFileStore dir = StateFileUtils.getStateFileDir("listing");
        for (String name : new String[] { "beta.xml", "Alpha.xml", ".hidden.xml", "notes.txt", "gamma.xml" }) {
            write(dir.getChild(name), "<x/>");
        }
        // A folder named like an XML file must not be listed. The listing expects only Alpha, beta
        // and gamma: .hidden.xml is dropped for its leading dot, notes.txt for its extension and
        // folder.xml because it is a directory.
        dir.getChild("folder.xml").mkdir(EFS.NONE, null);
        assertArrayEquals(new String[] { "Alpha", "beta", "gamma" }, StateFileUtils.getStateFileNames("listing", true));
        assertTrue(StateFileUtils.stateFileExists("beta", "listing"));
        assertFalse(StateFileUtils.stateFileExists("delta", "listing"));
        // An unknown type yields an empty array, not null.
        assertEquals(0, StateFileUtils.getStateFiles("no-such-type", false).length);
    }

    @Test
    public void invalidStateFileNamesAreRefused() {
        // Refused names are empty ones, blank ones, those containing either kind of slash and
        // those with a leading dot. The check on "My Layout" shows that inner spaces are allowed.
        for (String bad : new String[] { "", "  ", "a/b", "a\\b", ".hidden" }) {
            assertFalse("'" + bad + "'", StateFileUtils.isValidStateFileName(bad, "names"));
        }
        assertTrue(StateFileUtils.isValidStateFileName("My Layout", "names"));
        // An invalid name gives null here rather than a store.
        assertNull(StateFileUtils.getStateFile("a/b", "names"));
    }

    @Test
    public void nextStateFileNumbersAfterTheHighest() throws Exception {
        // With no files present, numbering starts at 1.
        assertEquals("Layout 1.xml", StateFileUtils.getNextStateFile("Layout", "numbering").getName());
        for (String name : new String[] { "Layout 1.xml", "Layout 7.xml", "Layout 10.xml", "Layouts 20.xml", "Other 30.xml" }) {
            write(StateFileUtils.getStateFileDir("numbering").getChild(name), "<x/>");
        }
        // The files present are Layout 1, 7 and 10, so the next is 11: the highest number plus
        // one, not the count plus one (4), and gaps are not filled. The number 10 must also
        // compare above 7 as a number, not as a string. "Layouts 20" and "Other 30" are ignored
        // because their prefix is not exactly "Layout ", otherwise the answer would be 21 or 31.
        assertEquals("Layout 11.xml", StateFileUtils.getNextStateFile("Layout", "numbering").getName());
    }

    @Test
    public void renameRefusesTheSameNameAndReplacesAnExistingOne() throws Exception {
        IFileStore dir = StateFileUtils.getStateFileDir("renaming");
        write(dir.getChild("one.xml"), "1");
        write(dir.getChild("two.xml"), "2");
        // "ONE" is refused although only its case differs, so a rename to a name equal to the old
        // one ignoring case counts as the same name.
        assertFalse(StateFileUtils.renameStateFile("one", "ONE", "renaming"));
        assertFalse(StateFileUtils.renameStateFile("one", "a/b", "renaming"));
        // Renaming onto the existing "two" succeeds and replaces it: one file remains, and it
        // holds "1", the content of one.xml.
        assertTrue(StateFileUtils.renameStateFile("one", "two", "renaming"));
        assertArrayEquals(new String[] { "two" }, StateFileUtils.getStateFileNames("renaming", false));
        assertEquals("1", read(IOUtils.openInputStreamSafe(dir.getChild("two.xml"))));
    }

    @Test
    public void preferencesAreSavedOnChangeAndSurviveAReload() throws Exception {
        PreferenceStoreLocator locator = new PreferenceStoreLocator();
        // No explicit save follows the setValue calls, so the existence checks show that each
        // change writes Preferences.store in the user or global folder at once.
        locator.getUserPreferenceStore().setValue("test.user", "kept");
        locator.getGlobalPreferenceStore().setValue("test.global", 42);
        assertTrue(IOUtils.getUserApplicationFileStore("Preferences.store").fetchInfo().exists());
        assertTrue(IOUtils.getGlobalApplicationFileStore("Preferences.store").fetchInfo().exists());

        PreferenceStoreLocator reloaded = new PreferenceStoreLocator();
        assertEquals("kept", reloaded.getUserPreferenceStore().getString("test.user"));
        assertEquals(42, reloaded.getGlobalPreferenceStore().getInt("test.global"));
        // A fresh locator reads both values back, and the user and global stores stay separate
        // files.
        assertFalse(reloaded.getGlobalPreferenceStore().contains("test.user"));
        assertSame(PlatformUI.getPreferenceStore(), reloaded.getLocalPreferenceStore());
    }

    @Test
    public void getFileLooksInMatchingFoldersBeforeTheDefaultOne() throws Exception {
        // getFile first asks each registered folder whose regex matches the name, in registration
        // order, and takes the first one where the file exists. Failing that it takes the default
        // folder's file if it exists, and otherwise the candidate from the last matching folder.
        // "b.grid" matches both ".*\\.grid" (first) and "b.*" (second), and "c.txt" matches
        // neither.
        IFileStore root = IOUtils.getUserApplicationFileStore("efs");
        IFileStore defaultDir = root.getChild("default");
        IFileStore first = root.getChild("first");
        IFileStore second = root.getChild("second");
        defaultDir.mkdir(EFS.NONE, null);
        FileAccessUtilitiesEFS files = new FileAccessUtilitiesEFS(defaultDir);
        assertTrue(files.registerAdditionalDir(first, ".*\\.grid"));
        assertTrue(files.registerAdditionalDir(second, "b.*"));
        write(root.getChild("plain"), "x");
        // Registration returns false for a path that is an existing plain file.
        assertFalse("an existing file is no folder", files.registerAdditionalDir(root.getChild("plain"), "p.*"));

        // nothing exists: the last matching folder's candidate (folders are created on demand)
        assertEquals(second.getChild("b.grid"), ((RKFileEFS) files.getFile("b.grid")).getFileStore());
        // Nothing else created second, so getFile made the folder while resolving the name.
        assertTrue(second.fetchInfo().isDirectory());
        // the default folder wins over a candidate that does not exist
        write(defaultDir.getChild("b.grid"), "default");
        assertEquals("default", read(files.getFile("b.grid").openRead()));
        // an existing file in a matching folder wins, in registration order
        write(second.getChild("b.grid"), "second");
        assertEquals("second", read(files.getFile("b.grid").openRead()));
        write(first.getChild("b.grid"), "first");
        assertEquals("first", read(files.getFile("b.grid").openRead()));
        // a name no folder matches comes from the default folder
        assertEquals(defaultDir.getChild("c.txt"), ((RKFileEFS) files.getFile("c.txt")).getFileStore());
        // Removal is keyed by the pattern string. Afterwards only second matches b.grid, and its
        // existing file is served again.
        files.removeAdditionalDir(".*\\.grid");
        assertEquals("second", read(files.getFile("b.grid").openRead()));
    }

    @Test
    public void filesAreListedByPatternAndOperatedOn() throws Exception {
        IFileStore root = IOUtils.getUserApplicationFileStore("efs-list");
        IFileStore extra = root.getChild("extra");
        write(root.getChild("default/a.grid"), "a");
        write(extra.getChild("b.grid"), "b");
        write(extra.getChild("c.txt"), "c");
        root.getChild("default/sub.grid").mkdir(EFS.NONE, null);
        // The default folder holds a.grid and the directory sub.grid. The extra folder is
        // registered for every name and holds b.grid and c.txt.
        FileAccessUtilitiesEFS files = new FileAccessUtilitiesEFS(root.getChild("default"));
        files.registerAdditionalDir(extra, ".*");

        List<String> names = new ArrayList<String>();
        for (IRFile file : files.listFiles(".*\\.grid", false)) {
            names.add(file.getName());
        }
        // With false the listing gives b.grid from the registered folder before a.grid from the
        // default folder and leaves out the directory. With true the count becomes 3, which takes
        // in sub.grid.
        assertEquals(List.of("b.grid", "a.grid"), names);
        assertEquals(3, files.listFiles(".*\\.grid", true).length);

        // No copy of new.grid exists and extra matches ".*", so the candidate lies in extra, as
        // getParent confirms below.
        IRFile file = files.getFile("new.grid");
        assertFalse(file.exists());
        try (OutputStream out = file.openWrite()) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // The file's info was first read while it did not exist, so it is refreshed before exists
        // and getSize are checked; "hello" is 5 bytes.
        file.refreshInfo();
        assertTrue(file.exists());
        assertEquals(5, file.getSize());
        assertFalse(file.isDirectory() || file.isReadOnly());
        IRFile parent = file.getParent();
        assertEquals("extra", parent.getName());
        // The parent folder extra now holds b.grid, c.txt and new.grid, hence 3. A plain file
        // reports null children rather than an empty array.
        assertEquals(3, parent.getAllChildren().length);
        assertEquals(file, parent.getChildFile("new.grid"));
        assertNull(file.getAllChildren());
        file.delete();
        file.refreshInfo();
        assertFalse(file.exists());
    }
}
