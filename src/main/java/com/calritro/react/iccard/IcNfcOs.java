/*
 * Uses Android's NFC foreground dispatch so that the activity receives ISO-DEP tags, keeps the
 * latest tag's IsoDep and exchanges APDUs with it. The calls need this order: initNfc builds the
 * pending intent, then enableReadMode and disableReadMode switch dispatch on and off, because
 * foreground dispatch may only be enabled while the activity is resumed. Tags then arrive through
 * onNewTagDiscovered, and the flag and context given to setIsListen decide whether each new tag is
 * also announced to JS.
 */
package com.calritro.react.iccard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvivan.bleSdk.HexAscByteUtil;

import java.io.IOException;

/**
 * The phone's own NFC reader (BerICCard mode 1). While the activity is in front, ISO-DEP cards are
 * dispatched to it (MainActivity hands them to onNewTagDiscovered); the last card found takes the
 * APDUs of sendCommand.
 */
public class IcNfcOs {
    private static final String TAG = LogUtil.makeLogTag(IcNfcOs.class);

    private final Activity mActivity;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    /**
     * Connection to the latest card; each new ISO-DEP tag closes and replaces it, and sendCommand
     * uses it.
     */
    private IsoDep mIsoDep;
    private boolean mIsListen;
    private ReactApplicationContext mReactContext;

    public IcNfcOs(Activity activity) {
        mActivity = activity;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public void initNfc() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        // The pending intent is built only once; later calls reuse it but still refresh the
        // adapter.
        if (mNfcAdapter != null && mPendingIntent == null) {
            // SINGLE_TOP delivers the tag intent to the running activity instead of starting a new
            // copy.
            Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);
        }
    }

    public void enableReadMode() {
        // Does nothing on a device without NFC or before initNfc has built the pending intent.
        if (mNfcAdapter != null && mPendingIntent != null) {
            // Only TECH_DISCOVERED intents for tags that offer IsoDep are routed to the activity.
            mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][]{{IsoDep.class.getName()}});
        }
    }

    public void disableReadMode() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /**
     * Keeps an ISO-DEP card for sendCommand and, while JS listens, sends it the event
     * BerICCardNFCStatus {status: 1, csn: the card's id in hex}.
     */
    public void onNewTagDiscovered(Tag tag) {
        // A null tag, or one without ISO-DEP, is ignored and leaves the current card in place.
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            return;
        }
        // The previous card's connection is closed before it is dropped; a failed close is only
        // logged.
        if (mIsoDep != null) {
            try {
                mIsoDep.close();
            } catch (IOException e) {
                Log.w(TAG, e.toString());
            }
        }
        mIsoDep = isoDep;
        // Events need both a true flag and a context from setIsListen; otherwise the card is kept
        // without telling JS.
        if (mIsListen && mReactContext != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", 1);
            map.putString("csn", HexAscByteUtil.byteArr2HexStr(tag.getId()));
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("BerICCardNFCStatus", map);
        }
    }

    /** The card's reply, its status word last, or null when no card answers. */
    public byte[] sendCommand(byte[] apdu) {
        if (mIsoDep == null) {
            return null;
        }
        try {
            // Connects on the first command, so a new card needs no separate connect step; a card
            // that has gone makes the call throw, and the method then returns null.
            if (!mIsoDep.isConnected()) {
                mIsoDep.connect();
            }
            return mIsoDep.transceive(apdu);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "sendCommand " + e);
            return null;
        }
    }

    /**
     * False stops the events but keeps the current card; the context is stored either way.
     */
    public void setIsListen(boolean isListen, ReactApplicationContext context) {
        mIsListen = isListen;
        mReactContext = context;
    }

    /**
     * Asks the system each time instead of using the cached adapter.
     */
    public boolean isSupportNfc() {
        return NfcAdapter.getDefaultAdapter(mActivity) != null;
    }

    public boolean isNfcEnabled() {
        // False on a device without NFC as well as when NFC is switched off.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        return adapter != null && adapter.isEnabled();
    }
}
