/*
 * On return with code 107, HcActivity retries location listening and ignores the result code.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the location settings started for a result.
 */
public enum GpsIntent {
    REQ_CODE(107);

    private final int code;

    GpsIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
