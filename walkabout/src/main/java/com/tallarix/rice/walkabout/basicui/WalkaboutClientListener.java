/*
 * Callback that updateListeners invokes, with no arguments, on each registered listener.
 */
package com.tallarix.rice.walkabout.basicui;

interface WalkaboutClientListener 
{
	void deviceUpdateEvent();
}
