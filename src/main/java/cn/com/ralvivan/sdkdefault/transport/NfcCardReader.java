/*
 * Keeps the NfcB technology of the tag delivered in an NFC intent and exchanges raw commands with
 * it. readTagFromIntent() must run first. It also gathers the intent's NDEF messages, or builds
 * one empty record when there are none, but only logs them. Each writeCard() call connects,
 * transceives and closes, and isTagPresent() only reports whether an NfcB tag was captured.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.IOException;

public class NfcCardReader {
    private NfcB nfcB = null;

    public final void readTagFromIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // NfcB.get returns null for a tag without NFC-B, which makes isTagPresent() false and
        // writeCard() return null.
        nfcB = NfcB.get(tag);
        NdefMessage[] msgs;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = ((NdefMessage) rawMsgs[i]);
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "card msgs:" + msgs[i] + " ");
            }
        }
        else {
            byte[] empty = new byte[0];
            byte[] id = new byte[0];
            byte[] payload = new byte[0];
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN,empty, id, payload);
            NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
            msgs = new NdefMessage[]{msg};
        }
    }

    public final boolean isTagPresent() {
        return nfcB != null;
    }

    /**
     * Returns the tag's raw reply, or null when no tag was captured or any step threw. A reply
     * shorter than two bytes is resent with the same command until one holds at least two; the
     * loop has no count limit.
     */
    public final byte[] writeCard(byte[] cmd) {
        DeviceLogger.log("SENTER.NFC_CARD_LOG", "写卡：" + BluetoothConnection.bytesToHex(cmd));
        byte[] result = null;
        if (nfcB != null) {
            try {
                nfcB.connect();
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "card link");
                if (nfcB.isConnected()) {
                    result = nfcB.transceive(cmd);
                   while (result.length < 2) {
                       DeviceLogger.log("SENTER.NFC_CARD_LOG", "nfc try write");
                       result = nfcB.transceive(cmd);
                   }
                }
                nfcB.close();
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "card close");
            } catch (Exception e) {
                e.printStackTrace();
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "写卡失败" + e.getMessage());
                // The exception may have skipped nfcB.close() above, so the tech is closed again
                // here.
                close();
            }
        } else {
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "NFCb标签为空");
        }
        DeviceLogger.log("SENTER.NFC_CARD_LOG", "写卡返回:" + BluetoothConnection.bytesToHex(result));
        return result;
    }

    public final synchronized void close() {
        try {
            if (nfcB != null)
                nfcB.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
