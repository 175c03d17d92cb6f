/*
 * Bluetooth reader connection that adds file reading on top of write. readFile empties the file
 * cache, lets CardFileReader read the card, and then waits for the requested entry through
 * ResultCache and ResponseWaiter.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙读卡器连接，附读出的卡文件缓存。
 */
public final class ResultCache extends BluetoothConnection {

	/** 读出的卡文件，键为 CardConstants 中文件的序号 */
	static final Map<Integer, byte[]> cache = new HashMap<Integer, byte[]>();

	public ResultCache(BluetoothDevice device, Handler handler) {
		super(device, handler);
	}

	/** 同 BluetoothConnection.write：0x90 成功，248 (0xf8) 失败 */
	public final int send(byte[] data) {
		return write(data);
	}

	/** 读出卡文件，返回第 index 个；读不到时抛出异常 */
	public final byte[] readFile(int index) throws Exception {
		synchronized (this) {
			cache.clear();
		}
		new CardFileReader(this).call();
		// The wait is bounded by ResponseWaiter; if the entry never arrives, the exception goes to
		// the caller, as readSimICCID expects.
		return (byte[]) new ResponseWaiter(this, this, cache, index).call();
	}
}
