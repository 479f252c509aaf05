package com.tallarix.rice.touch;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.touch.actions.ITouchAction;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The touch actions the plug-ins contribute through the extension point
 * {@value #EXTENSION_POINT} (schema/touchActions.exsd): each {@code touchAction} names its class
 * (an {@link ITouchAction}), its name, an icon in its plug-in, and the type of tree node it is for
 * ({@code objectClass}: a class or interface the node is an instance of).
 */
public class TouchContributions {
    public static final String EXTENSION_POINT = TouchActivator.PLUGIN_ID + ".touchActions";

    /**
     * Created once, on first use. It holds only the extensions that are registered at that moment.
     */
    private static TouchContributions instance;

    /** A contributed action with its name and icon. */
    public static class ActionFromExtension {
        private final IConfigurationElement element;
        private ITouchAction action;
        private Icon icon;

        ActionFromExtension(IConfigurationElement element) {
            this.element = element;
        }

        /** The action, created on first use. */
        public synchronized ITouchAction getAction() {
            if (action == null) {
                try {
                    action = (ITouchAction) element.createExecutableExtension("class");
                } catch (CoreException e) {
                    throw new IllegalStateException("touch action " + element.getAttribute("class") + " cannot be created", e);
                }
            }
            return action;
        }

        public String getName() {
            return element.getAttribute("name");
        }

        /** The icon the extension names, or null. */
        public Icon getIcon() {
            String path = element.getAttribute("icon");
            if (icon == null && path != null) {
                URL url = Platform.getBundle(element.getContributor().getName()).getEntry(path);
                icon = url == null ? null : new ImageIcon(url);
            }
            return icon;
        }

        /**
         * Matches by name against the class, its superclasses, and all their interfaces, including
         * superinterfaces. No class is loaded for objectClass, and an extension without
         * objectClass never matches.
         */
        boolean isFor(TreeObject obj) {
            String type = element.getAttribute("objectClass");
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals(type) || isInterface(c, type)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isInterface(Class<?> c, String type) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals(type) || isInterface(i, type)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A LinkedHashMap keeps the registry's order, so getActionsFor returns actions in that order.
     */
    private final Map<IConfigurationElement, ActionFromExtension> actions = new LinkedHashMap<IConfigurationElement, ActionFromExtension>();

    public static synchronized TouchContributions getDefault() {
        if (instance == null) {
            instance = new TouchContributions();
        }
        return instance;
    }

    private TouchContributions() {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            actions.put(element, new ActionFromExtension(element));
        }
    }

    /** The actions contributed for the node's type, enabled or not. */
    public List<ActionFromExtension> getActionsFor(TreeObject obj) {
        List<ActionFromExtension> result = new ArrayList<ActionFromExtension>();
        if (obj != null) {
            for (ActionFromExtension action : actions.values()) {
                if (action.isFor(obj)) {
                    result.add(action);
                }
            }
        }
        return result;
    }

    public boolean hasActionsFor(TreeObject obj) {
        return !getActionsFor(obj).isEmpty();
    }
}
