package com.tallarix.rice.layouts.model;

import com.tallarix.rice.dashboardsuite.advanced.views.AdvancedProductTreeView;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;
import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.layouts.Activator;
import com.tallarix.rice.layouts.util.LayoutUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the list of saved workbench layouts and the three restore options, and saves and restores
 * window layouts as XML memento files under the user "layouts" store.
 */
public class LayoutManager {
	private static Logger cat = LoggerFactory.getLogger(LayoutManager.class);
	
	/** File state category in the user application directory for workbench layout files */
	public static final String STATE_TYPE_LAYOUTS = "layouts";
	/** The name of the "Workbench Restore" layout */
	public static final String LAYOUT_RESTORE = ".Workbench Restore";
	/** The name of the "Last Layout" layout */
	public static final String LAYOUT_PREVIOUS = "Last Layout";
	/** Operation failed to save layout. */
	public static final int SAVE_FAILED = -1;
	/** Operation failed to delete layout. */
	public static final int DELETE_FAILED = -2;
	
	/**
	 * Volatile so the unsynchronized first check in init() sees a write made inside the lock on
	 * another thread.
	 */
	private volatile boolean initDone = false;
	private boolean maintainState = true;
	private boolean maintainSize = true;
	private boolean maintainLocation = true;
	/**
	 * Listeners are called in the order they were added, on the calling thread.
	 */
	private Collection<LayoutListener> layoutListeners = new LinkedList<LayoutListener>();
	private List<LayoutListItem> layouts = new LinkedList<LayoutListItem>();

	/** 
	 * Initialize the layouts from the user application file store
	 * on the first use.
	 */
	protected void init() {
		if (!initDone) {
			synchronized (this) {
				if (!initDone) {
					// Set before restoreState() runs, because restoreState() calls the isMaintain
					// getters, which call init(); setting it first stops them from re-entering.
					initDone = true;
					restoreState();
					reloadLayoutList();
				}			
			}
		}
	}
	
	/**
	 * Adds listener to notify of layout events
	 * @param listener is an object to notify of layout events
	 */
	public void addLayoutListener(LayoutListener listener) {
		layoutListeners.add(listener);
	}
	
	/**
	 * Removes listener that is notified of layout events
	 * @param listener is a currently subscribed listener to remove
	 */
	public void removeLayoutListener(LayoutListener listener) {
		layoutListeners.remove(listener);
	}
	
	public void removeAllLayoutListeners() {
		// The list is replaced rather than cleared, so an iteration already running over the old
		// list is not disturbed.
		layoutListeners = new LinkedList<LayoutListener>();
	}
	
	private void fireLayoutsReloaded() {
		Iterator<LayoutListener> it = layoutListeners.iterator();
		while(it.hasNext()) {
			it.next().layoutsRefreshed();
		}
	}

	private void fireLayoutAdded(LayoutListItem item) {
		Iterator<LayoutListener> it = layoutListeners.iterator();
		while(it.hasNext()) {
			it.next().layoutAdded(item);
		}
	}
	
	private void fireLayoutRemoved(LayoutListItem item) {
		Iterator<LayoutListener> it = layoutListeners.iterator();
		while(it.hasNext()) {
			it.next().layoutRemoved(item);
		}
	}
	
	private void fireWindowReloaded(IWorkbenchWindow window, LayoutListItem layout) {
		Iterator<LayoutListener> it = layoutListeners.iterator();
		while(it.hasNext()) {
			it.next().windowReloaded(window, layout);
		}
	}

	private void fireRestoreOptionsChanged() {
		// Command element refresh is queued on the display thread, so it runs after this call
		// returns; the listeners below are called at once.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
				if (service != null) {
					service.refreshElements("com.tallarix.rice.layouts.maintainWindowState", null);
					service.refreshElements("com.tallarix.rice.layouts.maintainWindowSize", null);
					service.refreshElements("com.tallarix.rice.layouts.maintainWindowLocation", null);
				}
			}
		});
		Iterator<LayoutListener> it = layoutListeners.iterator();
		while(it.hasNext()) {
			it.next().restoreOptionsChanged(isMaintainState(), isMaintainSize(), isMaintainLocation());
		}
	}

	/**
	 * Saving the current state of restore command preferences
	 * to persistent storage.
	 */
	private void saveState() {
		PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().setValue("maintainWindowState", isMaintainState());			
		PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().setValue("maintainWindowSize", isMaintainSize());			
		PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().setValue("maintainWindowLocation", isMaintainLocation());			
		// Marks the stored values as user-set; restoreState() reads them only when this flag is
		// present.
		PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().setValue("windowPreferencesSet", true);			
		fireRestoreOptionsChanged();
	}
	
	/**
	 * Restoring the preferences from persistent storage.
	 */
	private void restoreState() {
		// Without the flag, the three options keep their defaults of true.
		if (PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().getBoolean("windowPreferencesSet")) {
			maintainState = PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().getBoolean("maintainWindowState");
			maintainSize = PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().getBoolean("maintainWindowSize");
			maintainLocation = PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().getBoolean("maintainWindowLocation");
		}
		fireRestoreOptionsChanged();
	}
	
	/**
	 * Forces a refresh of the layout list so it can be provided
	 * to other elements include notification to layout change
	 * listeners.
	 */
	public void reloadLayoutList() {
		// The list is cleared before files are read, so listeners always see a fresh list with no
		// duplicates.
		layouts.clear();
		List<IFileStore> fileList = getLayoutFiles();
		// Order: "Last Layout" first, then numbered "Layout N" files by number, then the rest
		// case-insensitively. For example, Layout 2 sorts before Layout 10, which plain string
		// order would not do.
		Collections.sort(fileList, new Comparator<IFileStore>() {
			public int compare(IFileStore fileStore1, IFileStore fileStore2) {
				String fileName1 = fileStore1.getName();
				String fileName2 = fileStore2.getName();
				if("Last Layout.xml".equals(fileName1)) {
					return -1;
				} else if("Last Layout.xml".equals(fileName2)) {
					return 1;
				} else if(fileName1.matches("\\QLayout \\E\\d+\\Q.xml\\E") && 
					fileName2.matches("\\QLayout \\E\\d+\\Q.xml\\E")) {
					// Keeps only the digits, e.g. "Layout 12.xml" gives "12".
					String tmpInt1 = fileName1.replaceAll("\\D", "");
					String tmpInt2 = fileName2.replaceAll("\\D", "");
					return Integer.valueOf(tmpInt1).compareTo(Integer.valueOf(tmpInt2));
				} else {
					return fileName1.compareToIgnoreCase(fileName2);
				}
			}
		});
		Iterator<IFileStore> fileIt = fileList.iterator();
		while(fileIt.hasNext()) {
			IFileStore store = fileIt.next();
			// Strips the extension for the display name, e.g. "Layout 3.xml" gives "Layout 3".
			String tmp = store.getName().substring(0, store.getName().lastIndexOf(".xml"));
			layouts.add(new LayoutListItem(this, tmp, store.toURI().toString()));
		}
		fireLayoutsReloaded();
	}
	
	/**
	 * Returns a collection of all of the layout items that are known to the manager.
	 * @return a collection of the known layout items.
	 */
	public Collection<LayoutListItem> getLayouts() {
		init();
		return layouts;
	}
	
	/**
	 * Sets whether to preserve window location when restoring a layout.
	 * @param maintainLocation
	 */
	public void setMaintainLocation(boolean maintainLocation) {
		this.maintainLocation = maintainLocation;
		saveState();
	}
	
	/**
	 * Determines if window location data will be applied during layout restoration.
	 * @return a boolean representing preference to preserve window location
	 */
	public boolean isMaintainLocation() {
		init();
		return maintainLocation;
	}

	/**
	 * Sets whether to preserve window size when restoring a layout.
	 * @param maintainSize
	 */
	public void setMaintainSize(boolean maintainSize) {
		this.maintainSize = maintainSize;
		saveState();
	}
	
	/**
	 * Determines if window size data will be applied during layout restoration.
	 * @return a boolean representing preference to preserve window size
	 */
	public boolean isMaintainSize() {
		init();
		return maintainSize;
	}

	/**
	 * Sets whether to preserve window state when restoring a layout.
	 * @param maintainState
	 */
	public void setMaintainState(boolean maintainState) {
		this.maintainState = maintainState;
		saveState();
	}
	
	/**
	 * Determines if window state data will be applied during layout restoration.
	 * @return a boolean representing preference to preserve window state
	 */
	public boolean isMaintainState() {
		init();
		return maintainState;
	}
	
	/**
	 * Return the file store for a layout store file
	 * @param name is a non-blank layout name not containing / chars
	 * @return a layout state file IFileStore
	 */
	private IFileStore getStateFile(String name) {
		// The store is computed first but returned only if the name passes the checks below.
		IFileStore store = IOUtils.getUserApplicationFileStore(STATE_TYPE_LAYOUTS + "/" + name + ".xml");
		File layoutsDir = Activator.getDefault().getStateLocation().append("/layouts-name-checker").toFile();
		if(!layoutsDir.exists()) {
			layoutsDir.mkdir();
		}
		// Blank names, and names with / or \, are rejected so a name cannot leave the layouts
		// folder. The checker directory has already been created even when the name is rejected.
		if(name.trim().length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			return null;
		}
		// The OS is asked whether the name is legal by creating and deleting an empty file with
		// this name in a scratch folder under the plugin state location.
		File retFile = new File(layoutsDir.getAbsolutePath() + File.separator + name +  ".xml");
		if(retFile.exists() == false) {
			try {
				boolean result = retFile.createNewFile();
				if(result) {
					retFile.delete();
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		} else if(retFile.canWrite() == false) {
			return null;
		}
		return store;
	}

	/**
	 * Returns whether {@code layoutName} is a valid name for a layout.
	 * @param layoutName
	 * @return {@code true} if its a valid name, {@code false} otherwise
	 */
	public boolean isValidName(String layoutName) {
		// Dot-prefixed names are reserved for hidden layouts such as ".Workbench Restore", which
		// getLayoutFiles() leaves out of the list.
		if(layoutName.startsWith(".")) {
			return false;
		}
		if(getStateFile(layoutName) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the layouts dir file store
	 * @return layouts dir file store
	 */
	public IFileStore getLayoutsDir() {
		return IOUtils.getUserApplicationFileStore("/" + STATE_TYPE_LAYOUTS);
	}
	
	/**
	 * Returns a list of non directory layout files from the layouts directory.
	 * @return a list of IFileStores of existing layout xml files
	 */
	private List<IFileStore> getLayoutFiles() {
		IFileStore layoutsDir = getLayoutsDir();
		// Check App State Home For Existing Layouts
		if(layoutsDir.fetchInfo().exists()) {
			try {
				// Retrieve All Layout Files on Disk
				IFileStore[] files = layoutsDir.childStores(EFS.NONE, null);
				List<IFileStore> fileList = new ArrayList<IFileStore>(files.length);
				// Add To File List
				for(int i = 0; i < files.length; i++) {
					// Only plain .xml files are listed. Dot-prefixed files stay hidden from the
					// user.
					if(files[i].fetchInfo().isDirectory() == false && files[i].getName().endsWith(".xml") && files[i].getName().startsWith(".") == false) {
						fileList.add(files[i]);
					}
				}
				// Return File List of Existing Layouts
				return fileList;
			} catch (Exception e) {
				cat.error("Unable to list the layouts.", e);
			}
		}
		// A missing or unreadable folder gives an empty, modifiable list, never null.
		return new LinkedList<IFileStore>();
	}

	/**
	 * Return the layout list item for a named layout
	 * @param name is a non-blank layout name not containing / chars
	 * @return a layout list item file IFileStore
	 */
	public LayoutListItem getLayoutListItem(String name) {
		return new LayoutListItem(this, getStateFile(name));
	}

	/**
	 * Returns the file store to save the next layout in the sequence
	 * @return a layout IFileStore
	 */
	public IFileStore getNextStateFile() {
		List<IFileStore> files = getLayoutFiles();
		// Picks one more than the highest "Layout N" number. For example, Layout 1 and Layout 4
		// give "Layout 5", and no numbered layouts give "Layout 1". Gaps are not refilled.
		int maxNumber = 0;
		if(files != null) {
			Pattern pat = Pattern.compile("\\QLayout \\E(\\d+)\\Q.xml\\E");
			Iterator<IFileStore> layoutIt = files.iterator();
			while(layoutIt.hasNext()) {
				IFileStore tmpStore = layoutIt.next();
				Matcher mat = pat.matcher(tmpStore.getName());
				if(mat.matches()) {
					int number = Integer.parseInt(mat.group(1));
					if(number > maxNumber) {
						maxNumber = number;
					}
				}
			}
			maxNumber++;
		} else {
			maxNumber = 1;
		}
		return IOUtils.getUserApplicationFileStore(STATE_TYPE_LAYOUTS + "/Layout "+String.valueOf(maxNumber)+".xml");
	}
	
	/**
	 * Restores all the editors in a workspace window
	 *
	 * @param window the workspace window
	 */
	private void restoreAllEditors(IWorkbenchWindow window) {
		//Nothing to restore without a window
		if(window == null) {
            return;
        }
		//Or if there's no active page
		if(window.getActivePage() == null) {
			return;
		}
		IEditorReference[] editors = window.getActivePage().getEditorReferences();
		if(editors == null) {
            return;
        }
		//Open all the editors
		for(int i = 0; i < editors.length; i++) {
			// Passing true forces each editor part to be created, instead of leaving it as an
			// unrestored reference.
			editors[i].getEditor(true);
		}
	}

	/**
	 * Restores a workbench window from a named layout
	 * @param window workbench window to restore
	 * @param layoutName is the name of the layout to restore
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, String layoutName) throws WorkbenchException {
		restoreWorkbenchWindow(window, layoutName, true);
	}

	/**
	 * Restores a workbench window from a named layout
	 * @param window workbench window to restore
	 * @param layoutName is the name of the layout to restore
	 * @param saveLastLayout flags whether to save the existing workbench window to the last layout reference
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, String layoutName, boolean saveLastLayout) throws WorkbenchException {
		restoreWorkbenchWindow(window, layoutName, saveLastLayout, false);
	}
	
	/**
	 * Restores a workbench window from a named layout
	 * @param window workbench window to restore
	 * @param layoutName is the name of the layout to restore
	 * @param saveLastLayout flags whether to save the existing workbench window to the last layout reference
	 * @param fullRestore flags whether to also restore the shell data e.g. size, location
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, String layoutName, boolean saveLastLayout, boolean fullRestore) throws WorkbenchException {
		// Does nothing if no layout file with this name exists.
		IFileStore layoutStore = IOUtils.getUserApplicationFileStore("/layouts/" + layoutName + ".xml");
		if(layoutStore.fetchInfo().exists()) {
			restoreWorkbenchWindow(window, layoutStore, saveLastLayout, fullRestore, true);
		}
	}

	/**
	 * Restores part of a entire workbench window from a layout item
	 * @param window workbench window to restore
	 * @param layout is a pointer to a layout item
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, LayoutListItem layout) throws WorkbenchException {
		restoreWorkbenchWindow(window, layout, true);
	}
	
	/**
	 * Restores a workbench window from a layout item
	 * @param window workbench window to restore
	 * @param layout is a pointer to a layout item
	 * @param saveLastLayout flags whether to save the existing workbench window to the last layout reference
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, LayoutListItem layout, boolean saveLastLayout) throws WorkbenchException {
		IFileStore layoutFile = null;
		try {
			// The item holds its file as a URI string; a bad URI or an EFS failure is rethrown as
			// WorkbenchException.
			layoutFile = EFS.getStore(new URI(layout.getLayoutFile()));
		} catch (CoreException e) {
			throw new WorkbenchException("Core exception while loading layout file store", e);
		} catch (URISyntaxException e) {
			throw new WorkbenchException("URI Exception while loading layout file store", e);
		}
		restoreWorkbenchWindow(window, layoutFile, saveLastLayout);
	}

	/**
	 * Reverts the active perspective named in the memento
	 * @param memento
	 * @return the id of the active perspective, or null if the memento has none
	 * @throws WorkbenchException
	 */
	private String updatePerspectiveFromMemento(IWorkbenchWindow window, IMemento memento) throws WorkbenchException {
		if (memento == null) {
			return null;
		}
		// Looks for the active perspective at page/perspectives in the memento. Any missing level
		// gives null.
		IMemento perspectivesTag = memento.getChild("page");
		if (perspectivesTag == null) {
			return null;
		}
		perspectivesTag = perspectivesTag.getChild("perspectives");
		if (perspectivesTag == null) {
			return null;
		}			
		// Revert the active perspective.
		IMemento revertedMemento = null;
		IMemento mementoToFix = null;
		String activePerspective = perspectivesTag.getString("activePerspective");
		IPerspectiveDescriptor descriptor = window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(activePerspective);
	    // Resets the registry's copy of the active perspective before the layout is applied.
	    window.getWorkbench().getPerspectiveRegistry().revertPerspective(descriptor);
		
		IMemento perspectiveTag[] = perspectivesTag.getChildren("perspective");
		for (int i = 0; i < perspectiveTag.length; i++) {
			// Finds the saved perspective entry whose descriptor id matches the active
			// perspective; the first match wins.
			if(activePerspective.equals(perspectiveTag[i].getChild("descriptor").getString("id"))) {
				mementoToFix = perspectiveTag[i];
				break;
			}
		}
		
		//Copy entries missing in the perspective to fix from the reverted perspective
		if(revertedMemento != null && mementoToFix != null) {
			copyMissing(revertedMemento, mementoToFix, "new_wizard_action", "id");
			copyMissing(revertedMemento, mementoToFix, "alwaysOnActionSet", "id");
			copyMissing(revertedMemento, mementoToFix, "actionSet", "id");
			copyMissing(revertedMemento, mementoToFix, "show_view_action", "id");
		}
		return activePerspective;
	}

	/**
	 * Copies missing data from one memento to another
	 * @param revertedMemento the reverted memento to use to fix the mistakes
	 * @param mementoToFix the memento to fix
	 * @param type the type of the key within the reverted memento
	 * @param matchID the match key of the child
	 */
	private void copyMissing(IMemento revertedMemento, IMemento mementoToFix, String type, String matchID) {
		// Adds each child of the given type from the reverted memento whose matchID value is not
		// already present in the memento being fixed. Children that are already there are left
		// unchanged.
		IMemento revertedChildren[] = revertedMemento.getChildren(type);
		IMemento childrenToFix[] = mementoToFix.getChildren(type);
		for(int i = 0; i < revertedChildren.length; i++){
			boolean found = false;
			for(int j = 0; j < childrenToFix.length; j++){
				if(revertedChildren[i].getString(matchID).equals(childrenToFix[j].getString(matchID))) {
					found = true;
					break;
				}
			}
			if(found == false) {
				mementoToFix.createChild(type).putMemento(revertedChildren[i]);
			}
		}
	}

	/**
	 * Restores part of a entire workbench window from a layout file
	 * @param window workbench window to restore
	 * @param layoutFile is a pointer to a .xml layout file
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, IFileStore layoutFile) throws WorkbenchException {
		restoreWorkbenchWindow(window, layoutFile, true);
	}

	/**
	 * Restores part of a entire workbench window from a layout file
	 * @param window workbench window to restore
	 * @param layoutFile is a pointer to a .xml layout file
	 * @param saveLastLayout flags whether to save the existing workbench window to the last layout reference
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, IFileStore layoutFile, boolean saveLastLayout) throws WorkbenchException {
		restoreWorkbenchWindow(window, layoutFile, saveLastLayout, false, true);
	}
	
	/**
	 * Restores part of a entire workbench window from a layout file
	 * @param window workbench window to restore
	 * @param layoutFile is a pointer to a .xml layout file
	 * @param saveLastLayout flags whether to save the existing workbench window to the last layout reference
	 * @param fullRestore flags whether to also restore the shell data e.g. size, location
	 * @param promptSave flags whether to prompt the user to save unsaved changes first
	 * @throws WorkbenchException
	 */
	public void restoreWorkbenchWindow(IWorkbenchWindow window, IFileStore layoutFile, boolean saveLastLayout, boolean fullRestore, boolean promptSave) throws WorkbenchException {
		init();
		// Full-screen state is read before any change, so it can be put back after the restore.
		boolean wasFullScreen = window.getShell().getFullScreen();
		boolean restoredWasFullScreen = false;

		//Only workbench windows can be restored
		if(window instanceof WorkbenchWindow == false) {
		    return;
		}
		
		IWorkbenchPage page = window.getActivePage();
		
		//Prompt the user for any unsaved changes
		if (promptSave==true && page != null && fullRestore == false) {
			// The prompt runs only for a plain layout switch (promptSave set, not fullRestore),
			// and only if some editor, or some saveable view, is dirty and needs saving on close.
			boolean saveRequired = false;

			// Check dirty editors first, then views.
			IEditorReference[] refs = page.getEditorReferences();
			if (refs != null) {
				for (IEditorReference ref : refs) {
					IEditorPart part = ref.getEditor(false);
					if (part != null && part.isDirty() && part.isSaveOnCloseNeeded()) {
						saveRequired = true;
						break;
					}
				}
			}
			if(saveRequired == false) {
				IViewReference[] vRefs = page.getViewReferences();
				if (vRefs != null) {
					for (IViewReference ref : vRefs) {
						IViewPart part = ref.getView(false);
						if (part instanceof ISaveablePart && ((ISaveablePart) part).isDirty() && ((ISaveablePart) part).isSaveOnCloseNeeded()) {
							saveRequired = true;
							break;
						}
					}
				}
			}
			// If the user cancels the save dialog, the restore stops here and the window is left
			// unchanged.
			if (saveRequired && !page.saveAllEditors(true)) {
				return;
			}
			// Let the shell repaint after the prompt.
			window.getShell().update();
		}
		
		// The current shell geometry is captured before the restore, so the maintain options can
		// write it back into the memento.
		boolean maximized = window.getShell().getMaximized();
		Point currentSize = window.getShell().getSize();
		Point currentLocation = window.getShell().getLocation();
		
		// View state is taken from the views that are open now; after the restore it is given back
		// to the matching views of the new layout.
		Collection<Pair<Identifiers, Object>> viewStateData = getViewStateData(page != null ? page.getViewReferences() : new IViewReference[0]);
		markCapturedViewState(viewStateData);
		try {
			XMLMemento memento;
			try (InputStream inStream = IOUtils.openInputStreamSafe(layoutFile);
					Reader reader = new BufferedReader(new InputStreamReader(inStream))) {
				// The layout is read fully into memory before "Last Layout" is overwritten.
				// Restoring "Last Layout" itself therefore uses its old content, and a file that
				// cannot be parsed stops the restore before anything is saved.
				memento = XMLMemento.createReadRoot(reader);
			}
			
			if(saveLastLayout == true) {
				saveWorkbenchWindow(window, LayoutManager.LAYOUT_PREVIOUS);
			}
			
			window.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(updatePerspectiveFromMemento(window, memento));
			
			//Repair broken editor entries and check that the memento can be restored
			LayoutUtils.fixBrokenEditors(memento);
			// Throws if the memento cannot be restored. The catch below turns that into a
			// WorkbenchException.
			LayoutPersistenceService.validateRestorable(memento);
			//When loading a layout, don't alter the current shell data
			//instead just overwrite the memento with the old data if required
			if(fullRestore == false) {
				if(isMaintainLocation()) {
					memento.putInteger("x", currentLocation.x);
					memento.putInteger("y", currentLocation.y);
				}
				if(isMaintainState()) {
					memento.putBoolean("minimized", false);
					memento.putBoolean("maximized", maximized);
				}
				if(isMaintainSize()) {
					memento.putInteger("width", currentSize.x);
					memento.putInteger("height", currentSize.y);
				}
			}
			LayoutPersistenceService.restore((WorkbenchWindow) window, memento);
			// Null-safe: a layout with no "shellFS" entry counts as not full screen.
			restoredWasFullScreen = memento.getBoolean("shellFS") != null && memento.getBoolean("shellFS");
		} catch (Exception e) {
			// Redraw is turned back on, so a failure does not leave the shell frozen.
			window.getShell().setRedraw(true);
			throw new WorkbenchException("IO Exception while restoring layout memento. Cause: " + e, e);
		}
		
		//Restore the captured view state data into the restored views
		try {
			if(fullRestore == false) {
				if(isMaintainLocation() == false || isMaintainSize() == false || isMaintainState() == false) {
					// Painting is held off while view state is reapplied, when at least one option
					// lets the layout move or resize the shell.
					window.getShell().setRedraw(false);
				}
				Iterator<Pair<Identifiers, Object>> stateDataIt = viewStateData.iterator();
				IViewReference[] viewRefs = window.getActivePage().getViewReferences();
				while(stateDataIt.hasNext()) {
					Pair<Identifiers, Object> stateData = stateDataIt.next();
					findAndRestoreViewData(window.getActivePage(), viewRefs, stateData.getPart1(), stateData.getPart2());
				}
				window.getShell().setRedraw(true);
				window.getShell().setVisible(true);
				if(isMaintainState()) {
					// This runs again after the shell layout is restored, because the restore may
					// have changed the maximized flag.
					window.getShell().setMaximized(maximized);
				}
				window.getShell().layout();
			}
			restoreAllEditors(window);
			fireWindowReloaded(window, new LayoutListItem(this, layoutFile));
			//Bring the shell to the front and restore its full screen state
			Shell theShell = window.getShell();
			// With "maintain state", the full-screen state from before the restore is kept;
			// otherwise the layout's saved full-screen state is used.
			final boolean shouldRestoreFS = isMaintainState() ? wasFullScreen : restoredWasFullScreen; 
			// Both calls are queued to run after the current UI work. Each checks for disposal,
			// because the shell may be closed before they run.
			theShell.getDisplay().asyncExec(() -> { if (!theShell.isDisposed()) theShell.forceActive(); });
			theShell.getDisplay().asyncExec(() -> { if (!theShell.isDisposed() && theShell.getFullScreen() != shouldRestoreFS) theShell.setFullScreen(shouldRestoreFS); });
		} catch (Exception e) {
			window.getShell().setRedraw(true);
			window.getShell().setVisible(true);
			throw new WorkbenchException("IO Exception while restoring view state data. Cause: " + e, e);
		}		
	}
	
	@SuppressWarnings("unused")
	private IViewReference findAndRestoreViewData(IWorkbenchPage page, IViewReference[] refs, Identifiers identifiers, Object stateData) {
		// A view with a custom secondary id is matched among views that have the same primary id:
		// first the direct reference, then each ref in turn. The match is on its custom secondary
		// id or its part name.
		IViewReference viewRef = page.findViewReference(identifiers.getPrimary(), identifiers.getSecondary());
		if(identifiers.getCustomSecondary() != null) {
			int searchIndex = -1;
			while(searchIndex < refs.length) {
				if(viewRef != null) {
					//valid view reference
				} else {
					// searchIndex moves along refs, so each candidate is tried once; the loop ends
					// once searchIndex reaches refs.length.
					for(int i = ++searchIndex; i < refs.length; i++, searchIndex++) {
						if(refs[i].getId().equals(identifiers.getPrimary())) {
							viewRef = refs[i];
							break;
						}
					}
				}
				if(viewRef == null || viewRef.getView(false) instanceof IAdaptable == false) {
					viewRef = null;
					continue;
				}
				IAdaptable newAdaptable = viewRef.getView(false);
				ICanDuplicateState newCanDuplicateState = newAdaptable.getAdapter(ICanDuplicateState.class);
				if(newCanDuplicateState == null) {
					viewRef = null;
					continue;
				}
				String customSecondary = newCanDuplicateState.getCustomSecondaryID();
				String partName = viewRef.getPartName();
				if(identifiers.getCustomSecondary().equals(customSecondary) || identifiers.getCustomSecondary().equals(partName)) {
					applyViewStateData(newCanDuplicateState, identifiers, stateData);
					return viewRef;
				} else {
					viewRef = null;
					continue;
				}
			}
			// If no view matches by name, the state goes to the only view with that primary id, if
			// there is exactly one.
			IViewReference fallback = findSoleViewReference(refs, identifiers.getPrimary());
			if(fallback != null && fallback.getView(false) instanceof IAdaptable) {
				IAdaptable adaptable = fallback.getView(false);
				ICanDuplicateState canDuplicateState = adaptable.getAdapter(ICanDuplicateState.class);
				if(canDuplicateState != null) {
					applyViewStateData(canDuplicateState, identifiers, stateData);
					return fallback;
				}
			}
		} else if(viewRef == null || viewRef.getView(false) instanceof IAdaptable == false) {
			viewRef = null;
		} else {
			IAdaptable newAdaptable = viewRef.getView(false);
			ICanDuplicateState newCanDuplicateState = newAdaptable.getAdapter(ICanDuplicateState.class);
			// A view captured without a custom secondary id gets state only when the restored view
			// also reports none.
			if(newCanDuplicateState == null || newCanDuplicateState.getCustomSecondaryID() != null) {
				viewRef = null;
			} else {
				applyViewStateData(newCanDuplicateState, identifiers, stateData);
				return viewRef;
			}
		}
		return null;
	}

	/**
	 * Marks the tree views, found under "atv" in map-shaped state, whose state has been captured
	 * for copying.
	 */
	private void markCapturedViewState(Collection<Pair<Identifiers, Object>> viewStateData) {
		if (viewStateData == null) {
			return;
		}
		for (Pair<Identifiers, Object> pair : viewStateData) {
			Object stateData = pair.getPart2();
			if (!(stateData instanceof Map)) {
				continue;
			}
			Object atv = ((Map<?, ?>) stateData).get("atv");
			if (atv instanceof AdvancedProductTreeView) {
				((AdvancedProductTreeView) atv).markStateDataCopied();
			}
		}
	}

	/**
	 * State that was captured is applied as it is. With no state, a tree view is loaded by its
	 * custom secondary id instead.
	 */
	private void applyViewStateData(ICanDuplicateState canDuplicateState, Identifiers identifiers, Object stateData) {
		if(stateData != null) {
			canDuplicateState.setStateData(stateData);
		} else if(identifiers.getCustomSecondary() != null && canDuplicateState instanceof AdvancedProductTreeView) {
			((AdvancedProductTreeView) canDuplicateState).loadTreeManager(identifiers.getCustomSecondary());
		}
	}

	/**
	 * Returns null when there is no match, or when more than one ref has this id.
	 */
	private IViewReference findSoleViewReference(IViewReference[] refs, String primaryId) {
		if(refs == null || primaryId == null){
			return null;
		}
		IViewReference match = null;
		for(IViewReference ref : refs) {
			if(primaryId.equals(ref.getId())){
				if(match == null) {
					match = ref;
				} else {
					return null;
				}
			}
		}
		return match;
	}

	/**
	 * Return the view state data for a present collection of view reference
	 * @param views is a collection of referenced IView objects
	 * @return a collection of referenced views with their associated view
	 * 		state data
	 */
	private Collection<Pair<Identifiers, Object>> getViewStateData(IViewReference[] views) {
		Collection<Pair<Identifiers, Object>> values = new LinkedList<Pair<Identifiers, Object>>();
		for(int i = 0; i < views.length; i++) {
			// Passing false leaves parts that are not yet created untouched; those views add no
			// state.
			IAdaptable adaptable = views[i].getView(false);
			if(adaptable != null) {
				ICanDuplicateState canDuplicateState = adaptable.getAdapter(ICanDuplicateState.class);
				if(canDuplicateState != null) {
					values.add(new Pair<Identifiers, Object>(
							new Identifiers(views[i].getId(), views[i].getSecondaryId(), canDuplicateState.getCustomSecondaryID()),
							canDuplicateState.getStateData()));
				}
			}
		}
		return values;
	}

    private class Pair<T, E> {
        private T part1;
        private E part2;

        public Pair(T name, E value) {
            this.part1 = name;
            this.part2 = value;
        }

        public T getPart1() {
            return this.part1;
        }

        public E getPart2() {
            return this.part2;
        }
    }

    private class Identifiers {
        private String primary;
        private String secondary;
        private String customSecondary;
        
        public Identifiers(String primary, String secondary, String customSecondary) {
        	this.primary = primary;
        	this.secondary = secondary;
        	this.customSecondary = customSecondary;
        }
        
        public String getPrimary() {
        	return this.primary;
        }
        
        public String getSecondary() {
        	return this.secondary;
        }
        
        public String getCustomSecondary() {
        	return this.customSecondary;
        }
    }
    
	/**
	 * Saves a specific workbench window to selected layout file
	 * @param window workbench window to save
	 * @param layout selected layout item to save
	 * @return status of save operation
	 */
	public IStatus saveWorkbenchWindow(IWorkbenchWindow window, LayoutListItem layout) {
		try {
			return saveWorkbenchWindow(window, EFS.getStore(new URI(layout.getLayoutFile())));
		} catch(Exception e) {
			return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", SAVE_FAILED, "Unable to save layout: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Saves a specific workbench window to selected layout file
	 * @param window workbench window to save
	 * @param layoutName name of the layout to save
	 * @return status of save operation
	 */
	public IStatus saveWorkbenchWindow(IWorkbenchWindow window, String layoutName) {
		// A rejected name makes getStateFile() return null, which the overload below reports as
		// SAVE_FAILED.
		return saveWorkbenchWindow(window, getStateFile(layoutName));
	}
	
	/**
	 * Saves a specific workbench window to selected layout file
	 * @param window workbench window to save
	 * @param outFile selected file to save
	 * @return status of save operation
	 */
	public IStatus saveWorkbenchWindow(IWorkbenchWindow window, IFileStore outFile) {
		init();
		if(outFile == null) {
			return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", SAVE_FAILED, "Cannot save to selected file.", new Exception("Cannot save to selected file."));
		}
		// A null or OK status from the persistence service counts as success.
		IStatus saveResult = LayoutPersistenceService.save(window, outFile);
		if (saveResult != null && !saveResult.isOK()) {
			return saveResult;
		}
		fireLayoutAdded(new LayoutListItem(this, outFile));
		reloadLayoutList();
		// Success returns null, not an OK status; callers must treat null as success.
		return null;
	}
	
	/**
	 * Deletes a selected layout from the layout directory
	 * @param layoutListItem item selected to delete from layout directory
	 * @return status of delete operation
	 */
	public IStatus deleteLayout(LayoutListItem layoutListItem) {
		try {
			return deleteLayout(EFS.getStore(new URI(layoutListItem.getLayoutFile())));
		} catch(Exception e) {
			return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", DELETE_FAILED, "Unable to delete layout: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Deletes the selected layout from the layout directory
	 * @param layoutName to delete from layout directory
	 * @return status of delete operation
	 */
	public IStatus deleteLayout(String layoutName) {
		return deleteLayout(getStateFile(layoutName));
	}
	
	/**
	 * Deletes the selected layout from the layout directory
	 * @param layoutFile to delete from layout directory
	 * @return status of delete operation
	 */
	public IStatus deleteLayout(IFileStore layoutFile) {
		if(layoutFile != null ) {
			try {
				layoutFile.delete(EFS.NONE, null);
				// Listeners are told about the removal before the list is rebuilt and they get
				// layoutsRefreshed.
				fireLayoutRemoved(new LayoutListItem(this, layoutFile));
				reloadLayoutList();
				return Status.OK_STATUS;
			} catch(Exception e) {
				return new Status(IStatus.ERROR, "com.tallarix.rice.layouts", DELETE_FAILED, "Unable to delete layout: " + e.getMessage(), e);
			}
		}
		// A null store (an invalid name) gives a WARNING, not an ERROR.
		return new Status(IStatus.WARNING, "com.tallarix.rice.layouts", DELETE_FAILED, "Cannot delete selected layout, layout does not exist.",
			new Exception("Cannot delete selected layout, layout does not exist."));
	}
	
	/**
	 * Determines whether selected name is an existing layout in the layouts directory
	 * @param name is the of an existing layout to search for
	 * @return true if layout exists, otherwise false if layout does not exist
	 */
	public boolean layoutExists(String name) {
		IFileStore store = getStateFile(name);
		if(store != null && store.fetchInfo().exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Renames a layout
	 * @param oldName
	 * @param newName
	 * @return true if the layout was renamed, otherwise false
	 */
	public boolean rename(String oldName, String newName) {
		try {
			// Names that differ only in case are refused, e.g. "Foo" to "foo", which may refer to
			// the same file on some file systems.
			if(oldName.compareToIgnoreCase(newName) == 0) {
				return false;
			}
			IFileStore store = getStateFile(oldName);
			IFileStore newStore = getStateFile(newName);
			if(newStore == null) {
				return false;
			}
			// OVERWRITE replaces any existing layout with the new name. Any failure, including an
			// invalid old name, returns false.
			store.move(newStore, EFS.OVERWRITE, null);
			reloadLayoutList();
			return true;
		} catch(Exception e) {
			return false;
		}
	}
}
