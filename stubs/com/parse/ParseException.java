// Stand-in for the Parse push service's error type (push registration is not rebuilt here).
package com.parse;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
