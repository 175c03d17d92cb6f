/*
 * Opens the server connection for a Session on its own thread, creating the SocketClient when the
 * session has none. It then attaches the session's listener and sends the client's public key.
 * Each failure path (a refused connect, the send result, an exception) fills session.errorResult
 * when a resultFactory exists and posts 90000001 to Session.handler. SessionHandler treats that
 * code as the retrying server-error case.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;
import cn.com.ralvivan.sdkdefault.transport.SocketClient;

final class ConnectThread extends Thread {

	private Session session;

	/////////////////////////////////////////////////////////////////////
	//
	/////////////////////////////////////////////////////////////////////
	ConnectThread(Session session) {
		super();
		this.session = session;
	}
	
	/////////////////////////////////////////////////////////////////////
	//
	/////////////////////////////////////////////////////////////////////
	@Override
	public final void run() {
		try {
			if (session.socketClient == null) {
				session.socketClient = new SocketClient();
			}
			
			// 连接服务器
			if (!session.socketClient.connect(session.host, session.port)) {
				DeviceLogger.log("SENTER.DEVICE_LOG", "return nnnn");
				if (session.resultFactory != null) 
					session.errorResult = session.resultFactory.createResult(CardConstants.connectFailed);
				Session.handler.sendEmptyMessage(90000001);
				return;
			}
				
			// 侦听设置
			session.socketClient.setListener(session.listener);
			
			// 发送客户端密钥
			byte[] client_key = session.keyGenerator.genKeyPair();
			// Packet layout: bytes 0 to 3 are 2, 0, 0 and 32, the key length from intToBytes
			// starts at byte 4, and the key starts at byte 8; a 64-byte key gives a 72-byte
			// packet.
			session.packet = new byte[8 + client_key.length];
			session.packet[0] = 2;
			session.packet[1] = 0;
			session.packet[2] = 0;
			session.packet[3] = 32;
			byte[] publickeyByteLength = BluetoothConnection.intToBytes(client_key.length);
			System.arraycopy(publickeyByteLength, 0, session.packet, 4, publickeyByteLength.length);
			System.arraycopy(client_key, 0, session.packet, 8, client_key.length);
			if (session.socketClient.send(session.packet)) {
				if (session.resultFactory != null) 
					session.errorResult = session.resultFactory.createResult(CardConstants.connectFailed);
				Session.handler.sendEmptyMessage(90000001);
				return;
			}
			DeviceLogger.log("SENTER.DEVICE_LOG", "服务器连接成功！" + session.host + ":" + session.port);
			// During a retry the connection is not announced again, so the callback sees 10000001
			// from here only outside a retry cycle.
			if (!session.retrying && session.callback != null) {
				session.callback.sendEmptyMessage(10000001);
			}
		} catch (Exception e) {
			// 服务器无法连接！
			DeviceLogger.log("SENTER.DEVICE_LOG", "服务器连接失败: " + session.host + ":" + session.port);
			if (session.resultFactory != null) 
				session.errorResult = session.resultFactory.createResult(CardConstants.connectFailed);
			Session.handler.sendEmptyMessage(90000001);
		}
	}
}
