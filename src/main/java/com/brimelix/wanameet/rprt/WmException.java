/*
 * Checked exception that carries only a message string.
 */
package com.brimelix.wanameet.rprt;

public class WmException extends Exception{

    private static final long serialVersionUID = 1L;

    public WmException(String error) {
        super(error);
    }

}//WmException
