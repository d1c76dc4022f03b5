/*
 * HcActivity hands the "SCAN_RESULT" text returned under code 106 to the page's success callback.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the QR code scanner started for a result.
 */
public enum QrCodeIntent {
    REQ_CODE(106);

    private final int code;

    QrCodeIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
