/*
 * On return with code 103, the page gets "OK", or the "500" error when cancelled.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the e-mail editor started for a result.
 */
public enum EmailIntent {
    REQ_CODE(103);

    private final int code;

    EmailIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
