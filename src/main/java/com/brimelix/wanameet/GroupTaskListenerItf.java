package com.brimelix.wanameet;

/**
 * Callback to register to get notification about task end
 */
public interface GroupTaskListenerItf {
  /**
   * Called when the group task has finished; no result is passed.
   */
  void onGroupTaskDone();
}
