package com.brimelix.wanameet;

/**
 * Different states of a task
 */
public enum ETaskState {
    FIRST_RUN, // means, task is created, but didn't start running
    IDLE,      // means it is not  running and didn't yet finish the job => will (or can) be executed
    RUNNING_TASK_BUSY_WAITING_FOR_REPEAT, // is running, but busy at moment, but have pending requests, so it will run again.
    RUNNING_TASK_BUSY,  // is running now
    /**
     * The only state here with no stated meaning.
     */
    UNKNOWN;
}
