/*
 * Reads the socket input stream on its own thread and reassembles frames, handing each complete
 * unit to the listener. A frame's length comes from its header: when the data begins 0x01 0x20,
 * the length field is bytes 2 to 5 plus a 6-byte header, otherwise bytes 4 to 7 plus 8. Partial
 * reads accumulate in recv_data. has_head false makes the next read count only the bytes still
 * missing instead of parsing a header. The loop ends when read returns -1 or throws.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.util.Arrays;

/** 接收线程。 */
final class ReceiveThread extends Thread {
	///////////////////////////////////////////////////////////////////////
	//            members
	///////////////////////////////////////////////////////////////////////
	/** 网络连接管理 */
	private SocketClient connection;

	///////////////////////////////////////////////////////////////////////
	//            methods
	///////////////////////////////////////////////////////////////////////
	//        constructors
	///////////////////////////////////////////////////////////////////////

	ReceiveThread(SocketClient connection) {
		super();
		this.connection = connection;
	}

	//        public methods
	///////////////////////////////////////////////////////////////////////
	@Override
	public final void run() {
		int buffer_length;
		int frame_length = -1; // 报体总长度
		int read_length; // 剩余长度
		byte[] recv_data = null;
		byte[] temp_buffer;
		boolean has_head = true; // 是否有协议头
		try {
			// 从输入流中连续循环读取报文，直到流中的数据读完为止
			while (-1 != (buffer_length = connection.inputStream.read(connection.receiveBuffer))) {
				DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***:" + BluetoothConnection.bytesToHex(connection.receiveBuffer));
				temp_buffer = new byte[4];
				///////////////////获取一帧的长度////////////////////////////////////////////////////
				if (has_head) {
					if (connection.receiveBuffer[0] == (byte) 0x01 && connection.receiveBuffer[1] == (byte) 0x20) { // 报体是否有协议头
						temp_buffer[0] = connection.receiveBuffer[2];
						temp_buffer[1] = connection.receiveBuffer[3];
						temp_buffer[2] = connection.receiveBuffer[4];
						temp_buffer[3] = connection.receiveBuffer[5];
						// For example, if bytes 2 to 5 decode to 100, the frame is 106 bytes.
						frame_length = BluetoothConnection.bytesToInt(temp_buffer) + 6;
					} else {
						temp_buffer[0] = connection.receiveBuffer[4];
						temp_buffer[1] = connection.receiveBuffer[5];
						temp_buffer[2] = connection.receiveBuffer[6];
						temp_buffer[3] = connection.receiveBuffer[7];
						frame_length = BluetoothConnection.bytesToInt(temp_buffer) + 8;
					}
				}
				/////////////////////////////////////////////////////////////////////
				DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***:"
						+ String.format("frame_length = %d ,buffer_length = %d", frame_length, buffer_length));
				// 针对接收到的数据长度进行处理
				if (frame_length == buffer_length) {
					DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: ==");
					recv_data = BluetoothConnection.concat(recv_data,
							Arrays.copyOfRange(connection.receiveBuffer, 0, frame_length));
					if (connection.listener != null) {
						connection.listener.onReceive(recv_data);
					}
					has_head = true;
					recv_data = null;
				} else if (frame_length > buffer_length) {
					DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: >=");
					recv_data = BluetoothConnection.concat(recv_data,
							Arrays.copyOfRange(connection.receiveBuffer, 0, buffer_length));
					read_length = frame_length - buffer_length;
					has_head = false;
					frame_length = read_length;
				} else if (frame_length < buffer_length) {
					DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: <=");
					// The second header's length bytes must lie inside this read; otherwise the
					// read is dropped along with any partial data.
					if (frame_length < 0 || 7 + frame_length >= buffer_length) {
						DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: 帧长度无效");
						has_head = true;
						recv_data = null;
						continue;
					}
					temp_buffer = new byte[4];
					temp_buffer[0] = connection.receiveBuffer[4 + frame_length];
					temp_buffer[1] = connection.receiveBuffer[5 + frame_length];
					temp_buffer[2] = connection.receiveBuffer[6 + frame_length];
					temp_buffer[3] = connection.receiveBuffer[7 + frame_length];
					int next_frame_length = BluetoothConnection.bytesToInt(temp_buffer) + 8;
					if ((next_frame_length + frame_length) == buffer_length) {
						DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: <= ==");
						recv_data = BluetoothConnection.concat(recv_data,
								Arrays.copyOfRange(connection.receiveBuffer, 0, buffer_length));
						if (connection.listener != null) {
							connection.listener.onReceive(recv_data);
						}
						has_head = true;
						recv_data = null;
					} else {
						DeviceLogger.log("SENTER.DEVICE_LOG", "rcv原始数据***: <= <<");
						recv_data = BluetoothConnection.concat(recv_data,
								Arrays.copyOfRange(connection.receiveBuffer, 0, buffer_length));
						read_length = next_frame_length + frame_length - buffer_length;
						has_head = false;
						frame_length = read_length;
					}
				}
			}
		} catch (Exception e) {
			// 远程主机关闭或已断网时通知前台出错
			e.printStackTrace();
			String msg = e.toString();
			// Only a peer reset or a timeout is reported to the listener, as three 0xFF bytes;
			// other errors are only logged.
			if (msg.indexOf("Connection reset by peer") >= 0 || msg.indexOf("Connection timed out") >= 0) {
				byte[] data = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
				if (connection.listener != null) {
					connection.listener.onReceive(data);
				}
			}
			DeviceLogger.log("SENTER.DEVICE_LOG", "IOException读异常e" + e.toString());
		}
	}
}
