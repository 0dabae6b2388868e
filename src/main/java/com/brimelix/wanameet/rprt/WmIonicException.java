/*
 * A second checked exception type that carries only a message.
 */
package com.brimelix.wanameet.rprt;

public class WmIonicException extends Exception{

    private static final long serialVersionUID = 1L;

    public WmIonicException(String error) {
        super(error);
    }

}//WmIonicException
