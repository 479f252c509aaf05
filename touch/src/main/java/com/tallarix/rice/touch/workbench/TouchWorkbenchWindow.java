/*
 * Keeps the parts passed to openPart in an insertion-ordered map keyed by part ID. The other
 * methods return null and do not read the map.
 */
package com.tallarix.rice.touch.workbench;

import com.tallarix.rice.workbench.IRossEditor;
import com.tallarix.rice.workbench.IRossPart;
import com.tallarix.rice.workbench.IRossPartService;
import com.tallarix.rice.workbench.IRossView;
import com.tallarix.rice.workbench.IRossWorkbenchWindow;

import java.util.LinkedHashMap;
import java.util.Map;

public class TouchWorkbenchWindow implements IRossWorkbenchWindow {
	private Map<String, IRossPart> allParts = new LinkedHashMap<>();

	public IRossEditor[] getAllEditors() {
		return null;
	}

	public IRossView[] getAllViews() {
		return null;
	}

	public IRossPart getActivePart() {
		return null;
	}

	public IRossEditor getActiveEditor() {
		return null;
	}

	public IRossPart getPart(String partID) {
		return null;
	}

	public IRossPart activatePart(String partID) {
		return null;
	}

	public boolean openPart(IRossPart part) {
		if(part == null)
			return false;
		
		String partID = part.getPartID();
		// A null or blank ID such as "  " returns false and stores nothing.
		if (partID == null || partID.trim().isEmpty()) {
			return false;
		}

		// Matches by part, not ID: a part already stored is not added again. A different part with
		// a known ID replaces the stored one, and both cases return true.
		if (!allParts.values().contains(part)) {
			allParts.put(partID, part);
		}

		return true;
	}

	public IRossPartService getPartService() {
		return null;
	}

}
