package com.tallarix.rice.dashboardsuite.system;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.swing.ControlFormatter;

import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The lock screen: covers the whole window (as its glass pane) and takes every click, until the
 * user presses Unlock, which unlocks through the window manager.
 */
public class LocksceenPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public LocksceenPanel() {
        super(new GridBagLayout());
        ControlFormatter.getDefault().formatControl("<bg#dark;fg#panelfg>", this);
        addMouseListener(new MouseAdapter() { }); // takes the clicks meant for the window below
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        JLabel label = new JLabel("Screen locked", UIUtils.getLockIcon(), JLabel.CENTER);
        label.setForeground(getForeground());
        label.setAlignmentX(CENTER_ALIGNMENT);
        JButton unlock = new JButton("Unlock");
        unlock.setName("Unlock");
        unlock.setAlignmentX(CENTER_ALIGNMENT);
        unlock.addActionListener(e -> {
            IWindowManager manager = DBHelper.getDefault().getWindowManager();
            if (manager != null) {
                manager.setLockscreenState(false);
            }
        });
        box.add(label);
        box.add(Box.createVerticalStrut(10));
        box.add(unlock);
        add(box);
    }
}
