/*
 * Rewrites editor entries in saved workbench layout mementos. replaceEditorID walks each .xml file
 * in the layout manager's layouts directory, parses it, swaps an editor id and writes it back; the
 * memento overload does the same on a tree in memory. Both replaceEditorID and fixBrokenEditors
 * look under the page element and under its navigation history, and a private helper visits the
 * editor children of each editors element. fixBrokenEditors swaps editors that the editor registry
 * cannot resolve for the BrokenEditor id, keeping the real editor and factory ids in the input
 * memento so a later pass can restore them. setChecked sets a command's toggle state, creating
 * that state first when it is missing.
 */
package com.tallarix.rice.layouts.util;

import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.layouts.model.LayoutManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.internal.IWorkbenchConstants;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class LayoutUtils {
  
  /**
   * State id under which the toggle state is looked up on a command, and under which getState adds
   * one when none exists.
   */
  public static final String TOGGLE_STATE_ID   = "org.eclipse.ui.commands.toggleState"; //$NON-NLS-1$
  
  /**
   * Replaces editor ids in the saved layouts and perspectives within the
   * LayoutManager.
   * @param manager The LayoutManager to use.
   * @param oldID The editor id to replace.
   * @param newID The new id.
   * @return false if a layout could not be read or written (the others are still changed).
   */
  public static boolean replaceEditorID(LayoutManager manager, String oldID, String newID) {
    IFileStore store = manager.getLayoutsDir();
    // A missing directory means there are no saved layouts, so nothing needs changing and the call
    // reports success.
    if (!store.fetchInfo().exists()) {
      return true;
    }
    
    boolean replaced = true;
    try {
      // Only direct children are listed and directories are skipped below, so layouts inside
      // nested folders are not touched.
      IFileStore[] files = store.childStores(EFS.NONE, null);
      for (int i = 0; i < files.length; i++) {
        if (files[i].fetchInfo().isDirectory()) {
          continue;
        }
        if (!files[i].getName().endsWith(".xml")) { //$NON-NLS-1$
          continue;
        }
        
        // Each file has its own try, so a read, parse or write failure on one layout sets the
        // result to false without stopping the loop.
        try {
          InputStream inStream = IOUtils.openInputStreamSafe(files[i]);
          // A null stream skips the file without marking a failure.
          if (inStream != null) {
            XMLMemento memento;
            try {
              memento = XMLMemento.createReadRoot(new InputStreamReader(inStream));
            } finally {
              inStream.close();
            }
            
            replaceEditorID(memento, oldID, newID);
            
            try (OutputStream outStream = IOUtils.openOutputStreamSafe(files[i])) {
              memento.save(new OutputStreamWriter(outStream));
            }
          }
        } catch (Exception e) {
          replaced = false; // this layout keeps the old id; go on with the others
        }
      }
    } catch (Exception e) {
      // Reached when the directory listing itself fails, in which case no file has been processed.
      replaced = false;
    }
    return replaced;
  }
  
  /**
   * Changes the editor id for a layout or perspective Memento.
   * @param memento The Memento to modify in place.
   * @param oldID The editor id to replace.
   * @param newID The new id.
   */
  public static void replaceEditorID(final IMemento memento, String oldID, String newID) {
    IMemento page = memento.getChild(IWorkbenchConstants.TAG_PAGE);
    if (page == null) {
      return;
    }
    // Editors are stored both in the page and in its navigation history, so both are rewritten; a
    // missing history child arrives as null and the helper ignores it.
    replaceEditorIDForReal(page, oldID, newID);
    replaceEditorIDForReal(page.getChild(IWorkbenchConstants.TAG_NAVIGATION_HISTORY), oldID, newID);
  }
  
  private static void replaceEditorIDForReal(IMemento preEditorRoot, String oldID, String newID) {
    if (preEditorRoot == null) {
      return;
    }

    IMemento editorRoot = preEditorRoot.getChild(IWorkbenchConstants.TAG_EDITORS);
    if (editorRoot == null) {
      return;
    }
    
    IMemento[] editors = editorRoot.getChildren(IWorkbenchConstants.TAG_EDITOR);
    
    for (int i = 0; i < editors.length; i++) {
      String id = editors[i].getString(IWorkbenchConstants.TAG_ID);
            
      IMemento editorInput = getEditorInput(editors[i]);
      
      // A BrokenEditor placeholder keeps the real id in its input as originalEditorID, so that
      // value is compared and replaced and the placeholder id stays; with oldID "a" and newID "b",
      // a placeholder holding "a" gets "b", and a plain editor with id "a" gets id "b".
      if ("com.tallarix.rice.layouts.editor.BrokenEditor".equals(id)) { //$NON-NLS-1$
        id = editorInput.getString("originalEditorID"); //$NON-NLS-1$
        if (oldID.equals(id)) {
          editorInput.putString("originalEditorID", newID); //$NON-NLS-1$
        }
      } else if (oldID.equals(id)) {
        editors[i].putString(IWorkbenchConstants.TAG_ID, newID);
      }
    }
  }
  
  /**
   * Returns the input child when present, otherwise the editor memento itself, so the
   * originalEditorID and factory keys always have a memento to be read from and written to.
   */
  public static IMemento getEditorInput(IMemento editorMemento) {
    IMemento inputMemento = editorMemento.getChild(IWorkbenchConstants.TAG_INPUT);
    if (inputMemento == null) {
      inputMemento = editorMemento;
    }
    return inputMemento;
  }
  
  /**
   * Determines if any editors in the given Memento have missing editor ids.
   * Any editors found with missing editor ids are replaced with a
   * BrokenEditor.
   * @param memento The Memento to modify in place.
   */
  public static void fixBrokenEditors(IMemento memento) {
    IMemento page = memento.getChild(IWorkbenchConstants.TAG_PAGE);
    if (page == null) {
      return;
    }
    fixBrokenEditorsForReal(page);
    fixBrokenEditorsForReal(page.getChild(IWorkbenchConstants.TAG_NAVIGATION_HISTORY));
  }
  
  private static void fixBrokenEditorsForReal(IMemento preEditorRoot) {
    if (preEditorRoot == null) {
      return;
    }
    
    IMemento editorRoot = preEditorRoot.getChild(IWorkbenchConstants.TAG_EDITORS);
    if (editorRoot == null) {
      return;
    }
    
    IMemento[] editors = editorRoot.getChildren(IWorkbenchConstants.TAG_EDITOR);
    for (int i = 0; i < editors.length; i++) {
      boolean editorExists = true;
      String id = editors[i].getString(IWorkbenchConstants.TAG_ID);
      
      IMemento editorInput = getEditorInput(editors[i]);
      
      // The placeholder is unwrapped to its original id first, so an editor that has since been
      // registered is restored by the lookup below.
      if ("com.tallarix.rice.layouts.editor.BrokenEditor".equals(id)) { //$NON-NLS-1$
        id = editorInput.getString("originalEditorID"); //$NON-NLS-1$
      }
      
      // With an unregistered id "x.Editor", the editor's id becomes BrokenEditor and its input
      // stores originalEditorID "x.Editor"; a second pass unwraps it again and stores the same
      // value.
      if (WorkbenchPlugin.getDefault().getEditorRegistry().findEditor(id) == null) {
        editors[i].putString(IWorkbenchConstants.TAG_ID, "com.tallarix.rice.layouts.editor.BrokenEditor"); //$NON-NLS-1$
        editorInput.putString("originalEditorID", id); //$NON-NLS-1$
        editorExists = false;
      } else {
        // Writes back the unwrapped id, which restores a former placeholder; for an ordinary
        // editor it rewrites the same value.
        editors[i].putString(IWorkbenchConstants.TAG_ID, id);
      }
      
      fixEditorInput(editorInput, editors[i], editorExists);
    }
  }
  
  /**
   * Keeps the input's factory in step with editorExists. A resolved editor whose factory is still
   * the broken factory gets originalFactoryID back, and the saved copy is cleared. An unresolved
   * one has its factory saved and replaced, and its part name and tooltip are copied into the
   * input. Checking the current factory on both branches keeps a second pass from overwriting the
   * saved factory.
   */
  private static void fixEditorInput(IMemento input, IMemento editor, boolean editorExists) {
    if (editorExists &&
        "com.tallarix.rice.layouts.editor.BrokenEditorElementFactory".equals(input.getString(IWorkbenchConstants.TAG_FACTORY_ID))) { //$NON-NLS-1$
      input.putString(IWorkbenchConstants.TAG_FACTORY_ID, input.getString("originalFactoryID")); //$NON-NLS-1$
      input.putString("originalFactoryID", null); //$NON-NLS-1$
    } else if (!editorExists &&
        !"com.tallarix.rice.layouts.editor.BrokenEditorElementFactory".equals(input.getString(IWorkbenchConstants.TAG_FACTORY_ID))) { //$NON-NLS-1$
      input.putString("originalFactoryID", input.getString(IWorkbenchConstants.TAG_FACTORY_ID)); //$NON-NLS-1$
      input.putString(IWorkbenchConstants.TAG_FACTORY_ID, "com.tallarix.rice.layouts.editor.BrokenEditorElementFactory"); //$NON-NLS-1$
      
      input.putString(IWorkbenchConstants.TAG_PART_NAME, editor.getString(IWorkbenchConstants.TAG_PART_NAME));
      input.putString(IWorkbenchConstants.TAG_TOOLTIP, editor.getString(IWorkbenchConstants.TAG_TOOLTIP));
    }
  }
  
  /**
   * Does nothing when the service or the command is missing; otherwise it sets the toggle state
   * that getState finds or creates.
   */
  public static void setChecked(ECommandService commandService, boolean checked, String commandId) {
    State state = getState(commandService, commandId);
    if (state != null) {
      state.setValue(checked);
    }
  }
  
  private static State getState( ECommandService commandService, String commandId ) {
    if( commandService == null )
      return null;
    Command cmd = commandService.getCommand(commandId);
    if( cmd == null )
      return null;
    State state = cmd.getState( LayoutUtils.TOGGLE_STATE_ID );
    // Adding the state on first use lets setChecked work for commands that declare no toggle
    // state.
    if (state == null) {
      state = new State();
      state.setId(LayoutUtils.TOGGLE_STATE_ID);
      cmd.addState(LayoutUtils.TOGGLE_STATE_ID, state);
    }
    return state;
  }
  
}
