// Stand-in for Firebase (Google's servers are not reachable here).
package com.google.firebase.iid;

/**
 * A class here; in Firebase, an interface.
 */
public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
