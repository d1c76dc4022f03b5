/*
 * Codes 108 and 109 pick the branches in HcActivity.onActivityResult that turn a taken bitmap or a
 * picked URI into Base64.
 */
package lu.aldeza.common.intent;

/**
 * Request code of the camera (take a photo) or gallery (pick one) started for a result.
 */
public enum CameraIntent {
    REQ_CODE_PIC_TAKE(108),
    REQ_CODE_PIC_SELECT(109);

    private final int code;

    CameraIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
