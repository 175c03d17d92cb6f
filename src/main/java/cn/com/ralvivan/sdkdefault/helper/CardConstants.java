/*
 * Frame helpers and file tables for the card reader. Commands get a two-byte total-length header
 * through wrap, and one answer frame is collected with readResponse. isError then checks the
 * answer's status word, and unwrap strips that status word. The flag and the file tables are read
 * by CardFileReader, and the file index also keys the cache in ResultCache.
 */
package cn.com.ralvivan.sdkdefault.helper;

import cn.com.ralvivan.sdkdefault.mediator.session.ResultCache;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;

import java.util.Arrays;

/**
 * 读卡器帧格式（蓝牙与 USB 读卡器相同）与 CardFileReader 读取的卡文件。
 * 一帧的前两个字节是整帧长度（小端），应答以卡的状态字结尾。
 */
public final class CardConstants {

	/** 服务器无法连接 */
	public static final int connectFailed = -1;

	/** true: 读卡器一条命令读出整个文件；false: 选择文件后逐块读 */
	public static boolean compact = false;

	/** 逐块读取时每块的长度 */
	public static final int blockSize = 250;

	/** SIM 卡的 ICCID 文件 (2FE2) */
	public static final int[] fileLengths = {10};

	/** SELECT 各文件 */
	public static final byte[][] fileCommands = {{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2}};

	/** 读卡器命令：读出整个文件 (FF B0 文件号 长度) */
	public static final byte[][] altCommands = {{(byte) 0xFF, (byte) 0xB0, 0x2F, (byte) 0xE2, 0x0A}};

	/** READ BINARY，偏移与长度由 CardFileReader 填入 */
	public static final byte[] requestBuffer = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};

	/** 加上两字节的长度头 */
	public static byte[] wrap(byte[] command) {
		// The header counts itself, so a 5-byte command goes out as a 7-byte frame whose header
		// holds 7.
		return BluetoothConnection.concat(BluetoothConnection.shortToBytes(command.length + 2), command);
	}

	/** 按长度头截去状态字（以及其后的填充） */
	public static byte[] unwrap(byte[] response) {
		// Keeps the two header bytes and drops the status word and any bytes after the declared
		// length; for example, a 256-byte answer whose header says 254 becomes 252 bytes.
		return Arrays.copyOfRange(response, 0, BluetoothConnection.bytesToShort(response) - 2);
	}

	/** unwrap 之后的数据长度 */
	public static int responseLength(byte[] unwrapped) {
		// Subtracts the two header bytes that unwrap keeps, so 252 unwrapped bytes hold 250 data
		// bytes.
		return unwrapped.length - 2;
	}

	/** 无应答、帧不完整或状态字不是 90 00 */
	public static boolean isError(byte[] response) {
		// Four bytes is the smallest frame: two header bytes plus the two-byte status word.
		if (response == null || response.length < 4) {
			return true;
		}
		int length = BluetoothConnection.bytesToShort(response);
		// The status word is read at the declared length and not at the array's end, so padding
		// bytes after the frame do not hide it.
		return length < 4 || length > response.length
				|| response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00;
	}

	/** 读取一帧应答，读不到时返回 null */
	public static byte[] readResponse(ResultCache connection) {
		byte[] response = null;
		byte[] buffer = new byte[512];
		// Keeps reading until the header is in and the declared length has arrived; extra bytes
		// read past the frame stay in the result.
		while (response == null || response.length < 2 || response.length < BluetoothConnection.bytesToShort(response)) {
			int count = connection.read(buffer);
			// An end of stream or an empty read gives null, and the caller's isError treats null
			// as a failure.
			if (count <= 0) {
				return null;
			}
			response = BluetoothConnection.concat(response, Arrays.copyOf(buffer, count));
		}
		return response;
	}
}
