// Stand-in for the Parse push service's save callback.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
