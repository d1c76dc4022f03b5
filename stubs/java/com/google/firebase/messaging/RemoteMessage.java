// Stand-in for Firebase (Google's servers are not reachable here): a message's sender and data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only "from" is skipped; Firebase also drops its reserved keys, such as collapse_key.
            if (!"from".equals(key)) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }
}
