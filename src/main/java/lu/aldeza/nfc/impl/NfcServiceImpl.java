/*
 * Looks up the adapter on every call, so a device without NFC gives false and a switch toggled in
 * settings counts at once.
 */
package lu.aldeza.nfc.impl;

import android.nfc.NfcAdapter;

import lu.aldeza.activities.HcActivity;

public class NfcServiceImpl {

    private HcActivity activity;

    public NfcServiceImpl(HcActivity activity) {
        this.activity = activity;
    }

    /**
     * True when the device has an NFC adapter and it is switched on.
     */
    public boolean isNfcEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }
}
