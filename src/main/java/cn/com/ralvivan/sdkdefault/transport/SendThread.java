/*
 * Writes one byte array to the SocketClient's output stream on its own thread and flushes it. When
 * there is no data or the client reports it is not connected, but a stream exists, it writes two
 * 0xFF bytes instead and calls reportError(true). An IOException also ends in reportError(true).
 * With no output stream, nothing is written or reported.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.IOException;

/**
 *  发送线程。
 */
final class SendThread extends Thread {

	 
	///////////////////////////////////////////////////////////////////////
	//            members
	///////////////////////////////////////////////////////////////////////
	
	/** 网络连接管理 */
	private SocketClient connection;
	
	/** 待发送数据 */
	private final byte[] data;
	
	///////////////////////////////////////////////////////////////////////
	//            methods
	///////////////////////////////////////////////////////////////////////
	
	
	//        constructors
	///////////////////////////////////////////////////////////////////////
			
	SendThread(SocketClient connection, byte[] data) {
		super();
		this.connection = connection;
		// The array is kept by reference, so changes the caller makes before run() are what gets
		// sent.
		this.data = data;
	}
	
	//        public methods
	///////////////////////////////////////////////////////////////////////
	@Override
	public final void run() {
		try {
			DeviceLogger.log("SENTER.DEVICE_LOG", "发送:"+BluetoothConnection.bytesToHex(data));
			if (data != null && connection.outputStream != null && connection.isConnected()) {
				connection.outputStream.write(data);
				connection.outputStream.flush();
			} else if (connection.outputStream != null) {// 无数据或未连接，发送故障信息
				DeviceLogger.log("SENTER.DEVICE_LOG", "强制发送出错数据!");
				connection.outputStream.write(new byte[] {(byte) 0xFF, (byte) 0xFF});
				connection.outputStream.flush();
				connection.reportError(true);
			}
		} catch (IOException ex) {
			DeviceLogger.log("SENTER.DEVICE_LOG", "写异常e"+ex);
			connection.reportError(true);
		}
	}

}
