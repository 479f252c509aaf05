/*
 * Holds two JFace preference stores, global and per-user. Each is loaded once during construction
 * from a "Preferences.store" file opened through IOUtils, then saved whole whenever one of its
 * properties changes. The local store is the workbench's own store and is neither loaded nor saved
 * here.
 */
package com.tallarix.rice.fileaccess.impl;

import com.tallarix.rice.fileaccess.stores.IPreferenceStoreLocator;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceStoreLocator implements IPreferenceStoreLocator {
    private static Logger cat = LoggerFactory.getLogger(PreferenceStoreLocator.class);
      
    private PreferenceStore globalPreferenceStore = new PreferenceStore();
    private PreferenceStore userPreferenceStore;
    
    public PreferenceStoreLocator() {
        // A null stream means there is nothing saved yet, so the store starts empty.
        // try-with-resources closes the stream after loading.
        try (InputStream stream = IOUtils.openInputStreamSafeGlobal("Preferences.store")) {
            if (stream != null) {
                globalPreferenceStore.load(stream);
            }
        } catch (IOException e) {
            // A read failure is only logged, and the store keeps whatever values it loaded before
            // the error.
            cat.error("Unable to restore global preferences.", e);                
        }
        // The listener is attached after loading, and every later change rewrites the global file.
        globalPreferenceStore.addPropertyChangeListener(new IPropertyChangeListener() {                            
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // This compares references, not equals: a new value object with the same text
                // still triggers a save, and only the same object is skipped.
                if (event.getOldValue() != event.getNewValue()) {
                    try (OutputStream outStream = IOUtils.openOutputStreamSafeGlobal("Preferences.store")) {
                        // The whole store is written each time, with an empty header comment.
                        globalPreferenceStore.save(outStream, "");
                    } catch (IOException e) {
                        cat.error("Unable to save global preferences.", e);
                    }
                }
            }
        });
        
        userPreferenceStore = new PreferenceStore();
        // Same load step as the global store, but the stream comes from the user location instead.
        try (InputStream stream = IOUtils.openInputStreamSafeUser("Preferences.store")) {
            if (stream != null) {
                userPreferenceStore.load(stream);
            }
        } catch (IOException e) {
            cat.error("Unable to restore user preferences.", e);                
        }
        userPreferenceStore.addPropertyChangeListener(new IPropertyChangeListener() {                            
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getOldValue() != event.getNewValue()) {
                    try (OutputStream outStream = IOUtils.openOutputStreamSafeUser("Preferences.store")) {
                        userPreferenceStore.save(outStream, "");
                    } catch (IOException e) {
                        cat.error("Unable to save user preferences.", e);
                    }
                }
            }
        });
    }
    
    @Override
    public IPreferenceStore getGlobalPreferenceStore() {
        return globalPreferenceStore;
    }
    
    @Override
    public IPreferenceStore getLocalPreferenceStore() {
        // Delegated on every call, so this store's lifecycle belongs to the workbench, not to this
        // class.
        return PlatformUI.getPreferenceStore();
    }
    
    @Override
    public IPreferenceStore getUserPreferenceStore() {
        return userPreferenceStore;
    }
}
