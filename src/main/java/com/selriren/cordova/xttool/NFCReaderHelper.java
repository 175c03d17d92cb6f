/*
 * Bridges Android NFC to Session. read turns on foreground dispatch, so tag intents come back to
 * the activity. readCardWithIntent then builds an NfcCardReader from the intent and runs a
 * blocking Session.readCard against the configured server.
 */
package com.selriren.cordova.xttool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.session.Session;
import cn.com.ralvivan.sdkdefault.transport.NfcCardReader;

/**
 * NFC 读身份证：标签交给读卡服务器解出身份信息。
 */
public class NFCReaderHelper {
	private final Session session;
	private String serverAddress;
	private int serverPort;

	public NFCReaderHelper(Activity activity, Handler handler) {
		session = new Session(handler);
	}

	public void setServerAddress(String address) {
		serverAddress = address;
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	/** 打开 NFC 前台分发：标签的 intent 交给这个 Activity */
	public void read(final Activity activity) {
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			return;
		}
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_MUTABLE lets the system add the tag extras to the intent it delivers.
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With null filters and tech lists, every tag is dispatched to this activity;
				// Android requires this call on the main thread.
				adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
			}
		});
	}

	public boolean isNFC(Intent intent) {
		return intent != null && intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null;
	}

	/** 读卡：返回卡信息的 JSON，失败结果，或没有可用标签时 "" */
	public String readCardWithIntent(Intent intent) {
		NfcCardReader reader = new NfcCardReader();
		reader.readTagFromIntent(intent);
		if (!reader.isTagPresent()) {
			// Returning early here means the server is never contacted when no usable tag is
			// present.
			return "";
		}
		// This blocks for up to the session's 30-second timeout, so it must not run on the main
		// thread.
		return session.readCard(reader, serverAddress, serverPort);
	}
}
