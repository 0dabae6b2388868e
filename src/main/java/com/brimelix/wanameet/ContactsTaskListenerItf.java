package com.brimelix.wanameet;

/**
 * Callback to register to get notification about task end
 */
public interface ContactsTaskListenerItf {
  /**
   * Called when the contacts task has finished; no result is passed.
   */
  void onContactsTaskDone();
}
