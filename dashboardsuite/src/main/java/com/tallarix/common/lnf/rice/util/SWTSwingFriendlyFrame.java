package com.tallarix.common.lnf.rice.util;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A Swing root pane embedded in an SWT composite (SWT_AWT).
 */
public class SWTSwingFriendlyFrame {
    private final Composite composite;
    private final Frame frame;
    private volatile JRootPane rootPane;

    private SWTSwingFriendlyFrame(Composite parent) {
        composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        frame = SWT_AWT.new_Frame(composite);
    }

    /**
     * Embeds a frame in the parent, then, on the AWT thread, gives it a root pane and runs the
     * callback. The callback runs after this method has returned, so it may reach the frame
     * through what the caller kept of it.
     */
    public static SWTSwingFriendlyFrame createWithAWTCallback(Composite parent, final Runnable callback) {
        final SWTSwingFriendlyFrame swingFrame = new SWTSwingFriendlyFrame(parent);
        parent.getDisplay().asyncExec(() -> EventQueue.invokeLater(() -> {
            swingFrame.rootPane = new JRootPane();
            swingFrame.frame.add(swingFrame.rootPane);
            callback.run();
            swingFrame.frame.validate();
        }));
        return swingFrame;
    }

    public Container getContentPane() {
        return rootPane.getContentPane();
    }

    public JRootPane getRootPane() {
        return rootPane;
    }

    public void dispose() {
        EventQueue.invokeLater(frame::dispose);
        if (!composite.isDisposed()) {
            composite.dispose();
        }
    }
}
