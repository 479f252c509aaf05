/*
 * Standalone Swing entry point that shows a WalkaboutPanel in a window whose closing ends the
 * process.
 */
package com.tallarix.rice.walkabout.basicui;

import javax.swing.JFrame;

public class ContainerFrame {

	private static void createContainerGUI() {
		// Create and setup the window.
		JFrame frame = new JFrame("WalkaboutClient");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		WalkaboutPanel myPanel = new WalkaboutPanel();
		myPanel.createCildren();
		frame.add(myPanel);
		// Display the window.
		frame.pack();
		frame.setVisible(true);
		// Processing starts only after the children are built and the frame is visible.
		myPanel.startProcessing();
		myPanel.refreshDisplay();
	}
	
	public static void main(String[] args) {
		createContainerGUI();
	}
}
