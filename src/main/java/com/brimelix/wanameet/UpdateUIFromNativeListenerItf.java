/*
 * Callback contract asking an implementer to refresh its user interface.
 */
package com.brimelix.wanameet;

public interface UpdateUIFromNativeListenerItf {
	public void triggerUI();
}
