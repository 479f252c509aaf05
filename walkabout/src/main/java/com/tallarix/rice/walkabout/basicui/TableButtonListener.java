/*
 * Callback for a button click in a table, given its row and an event code.
 */
package com.tallarix.rice.walkabout.basicui;

import java.util.EventListener;

public
interface TableButtonListener extends EventListener {
	void tableButtonClicked(int row, int event);
}
