package com.tallarix.rice.touch.window;

/**
 * Defines a delegate that is notified of touch lock actions.
 */
public interface ITouchLockActionDelegate {
	
	/**
	 * This will be called to notify the delegate that the "lock" button has been selected.
	 */
	public void lockButtonSelected();
	
}
