/*
 * Code 102; the codes from 101 to 109 across these enums all differ, as onActivityResult needs.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the SMS editor started for a result.
 */
public enum SmsIntent {
    REQ_CODE(102);

    private final int code;

    SmsIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
