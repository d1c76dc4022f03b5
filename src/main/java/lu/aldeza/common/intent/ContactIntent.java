/*
 * Code 104 has no branch of its own in HcActivity.onActivityResult, so an OK result tells the page
 * only "OK".
 */
package lu.aldeza.common.intent;

/**
 * Request code of the new contact editor started for a result.
 */
public enum ContactIntent {
    REQ_CODE(104);

    private final int code;

    ContactIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
