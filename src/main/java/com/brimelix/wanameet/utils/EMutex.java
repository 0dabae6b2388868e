/*
 * Enum of three state constants, with no behaviour of its own.
 */
package com.brimelix.wanameet.utils;

public enum EMutex {

    IDLE,
    BUSY,
    REQUEST_TO_REBUILD
}
