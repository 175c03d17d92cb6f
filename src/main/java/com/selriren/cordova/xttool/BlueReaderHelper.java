/*
 * Bluetooth SIM tool built on ResultCache. registerBlueCard opens the connection, and the other
 * methods need it. readSimICCID reads file 0 and turns its nibbles into digits. writeSimCard sends
 * four framed commands one after another and stops at the first one that fails.
 */
package com.selriren.cordova.xttool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;
import cn.com.ralvivan.sdkdefault.mediator.session.ResultCache;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;

import java.util.Arrays;

/**
 * 蓝牙读卡器：读 SIM 卡的 ICCID，写白卡的 IMSI 与号码。
 */
public class BlueReaderHelper {
	private final Context context;
	private final Handler handler;
	private ResultCache connection;
	private String serverAddress;
	private int serverPort;

	public BlueReaderHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setServerAddress(String address) {
		serverAddress = address;
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	/** 连接该地址的读卡器 */
	public boolean registerBlueCard(String address) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// Registering again closes the earlier reader before it is replaced.
		if (connection != null) {
			connection.close();
		}
		connection = new ResultCache(adapter.getRemoteDevice(address), handler);
		return connection.open();
	}

	/** ICCID 的数字以文本写入 buffer；返回 0 成功，-1 失败 */
	public int readSimICCID(byte[] buffer) {
		try {
			StringBuilder digits = new StringBuilder();
			// If no reader was registered, connection is null, and the exception that follows is
			// caught below and returns -1.
			for (byte b : connection.readFile(0)) {
				// The low nibble comes first; nibbles of 10 or more, such as F padding, are
				// skipped, so the byte 0x98 gives "89".
				for (int digit : new int[] {b & 0x0F, (b >> 4) & 0x0F}) {
					if (digit < 10) {
						digits.append(digit);
					}
				}
			}
			byte[] text = digits.toString().getBytes();
			// The text is cut to fit the buffer and is not terminated.
			System.arraycopy(text, 0, buffer, 0, Math.min(text.length, buffer.length));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 写 IMSI (6F07) 与号码 (6F40 第 1 条记录)；每一步都成功才返回 true */
	public boolean writeSimCard(String imsi, String phoneNum) {
		// For example, "460001234567890" has 15 digits, so it gets the prefix "9" and is packed as
		// 49 06 00 21 43 65 87 09; the line below prefixes the count 08.
		byte[] imsiDigits = swapped((imsi.length() % 2 == 1 ? "9" : "1") + imsi);
		byte[] imsiFile = BluetoothConnection.concat(new byte[] {(byte) imsiDigits.length}, imsiDigits);

		byte[] number = swapped(phoneNum);
		// The record holds at least 14 bytes; for "13800138000" it is 07 81 31 08 10 83 00 F0
		// followed by six FF bytes, where 07 counts the six number bytes plus one.
		byte[] record = new byte[Math.max(number.length, 10) + 4];
		Arrays.fill(record, (byte) 0xFF);
		record[0] = (byte) (number.length + 1);
		record[1] = (byte) 0x81;
		System.arraycopy(number, 0, record, 2, number.length);

		// The && order selects each file before writing it, and the first failure stops the
		// commands that follow.
		return command(0xA4, 0, 0, new byte[] {0x6F, 0x07}) && command(0xD6, 0, 0, imsiFile)
				&& command(0xA4, 0, 0, new byte[] {0x6F, 0x40}) && command(0xDC, 1, 4, record);
	}

	/** 发一条命令，应答的状态字为 90 00 时返回 true */
	private boolean command(int ins, int p1, int p2, byte[] data) {
		byte[] apdu = BluetoothConnection.concat(new byte[] {0, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data);
		// A send result of 248 means the write failed; otherwise the answer frame must end in 90
		// 00.
		return connection.send(CardConstants.wrap(apdu)) != 248 && !CardConstants.isError(CardConstants.readResponse(connection));
	}

	/** 数字两两交换半字节（BCD），奇数位补 F */
	private static byte[] swapped(String digits) {
		if (digits.length() % 2 == 1) {
			digits += "F";
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The second digit of each pair becomes the high nibble, so "13" packs to 0x31 and
			// "0F" to 0xF0.
			bytes[i] = (byte) (Character.digit(digits.charAt(2 * i + 1), 16) << 4 | Character.digit(digits.charAt(2 * i), 16));
		}
		return bytes;
	}
}
