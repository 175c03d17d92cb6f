/*
 * Stand-in: the NFC side of the ID card. It builds the NfcB tag and the intent that Android hands
 * the activity when the card is laid on the phone; the tag's service answers through the Card.
 * Robolectric fakes NfcB.connect with a flag only, so the tag is marked connected to NfcB here.
 */
package com.selriren.stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public final class NfcCard {

    public static Intent intent(Card card) {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            byte[] answer = card.answer((byte[]) args[1]);
                            return answer == null ? new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
                                    : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
                        case "asBinder":
                            return new Binder();
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NFC_B}, new Bundle[] {extras}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }
}
