// Stand-in for the Parse push service's installation: saving completes at once on the main thread,
// the installation has a generated id, and no device token is ever issued.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {
    private static ParseInstallation current;

    private final String installationId = UUID.randomUUID().toString();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null)
            current = new ParseInstallation();
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void saveInBackground(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
