/*
 * Code 101 returns through the generic branch: "OK" on success, "500" and "Cancelled" otherwise.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the phone call started for a result.
 */
public enum TelIntent {
    REQ_CODE(101);

    private final int code;

    TelIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
