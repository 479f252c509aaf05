package com.tallarix.common.lnf.rice.util.integration;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import javax.swing.JFrame;

/**
 * DashBoard windows and the operating system's window system.
 */
public class Platform {
    /** The Windows window property that turns tablet (touch) gestures off. */
    static final String TABLET_PROPERTY = "MicrosoftTabletPenServiceProperty";
    /** No press-and-hold (as a right click), tap and barrel feedback, or flicks. */
    static final int DISABLE_GESTURES = 0x00000001 | 0x00000008 | 0x00000010 | 0x00010000;

    interface User32 extends Library {
        boolean SetPropW(Pointer window, WString name, Pointer data);
    }

    /**
     * Turns off the system's touch gestures on the frame (which would turn a long press into a right
     * click, or a swipe into a page flick), so that the touch window gets plain presses. Only Windows
     * gives a window such gestures; elsewhere there are none to turn off.
     */
    public static void disableGestures(JFrame frame) {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            Native.load("user32", User32.class).SetPropW(Native.getComponentPointer(frame), new WString(TABLET_PROPERTY),
                    Pointer.createConstant(DISABLE_GESTURES));
        }
    }
}
