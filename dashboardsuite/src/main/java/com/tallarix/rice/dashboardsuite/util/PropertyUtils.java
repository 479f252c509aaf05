package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.core.runtime.Platform;

/**
 * Launch properties: a program argument {@code -NAME VALUE} given to DashBoard, else the system
 * property {@code NAME} ({@code -DNAME=VALUE}).
 */
public class PropertyUtils {

    /** The program argument {@code -name VALUE}, else the system property {@code name}, else null. */
    public static String getLaunchProperty(String name) {
        return getLaunchProperty(name, "-" + name);
    }

    /**
     * The value after the program argument {@code argument} (for example {@code -layout NAME}), else
     * the system property {@code property}, else null.
     */
    public static String getLaunchProperty(String property, String argument) {
        String[] args = Platform.getApplicationArgs();
        for (int i = 0; args != null && i < args.length - 1; i++) {
            if (argument.equals(args[i])) {
                return args[i + 1];
            }
        }
        return System.getProperty(property);
    }
}
