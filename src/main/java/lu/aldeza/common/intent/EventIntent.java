/*
 * Code 105 returns through the generic branch of HcActivity.onActivityResult: "OK" on success, the
 * "500" error otherwise.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the calendar event editor started for a result.
 */
public enum EventIntent {
    REQ_CODE(105);

    private final int code;

    EventIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
