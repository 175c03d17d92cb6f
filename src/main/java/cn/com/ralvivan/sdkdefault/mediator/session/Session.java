/*
 * Runs one NFC identity-card read that the server drives. readCard resets the state and starts a
 * ConnectThread, then polls lastStatus. Server bytes arrive through onReceive, which splits them
 * into frames. Card commands are relayed to the tag in answerCard, and the tag's answer goes back
 * to the server. Other frames become messages for the SessionHandler on the session thread.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.DataListener;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;
import cn.com.ralvivan.sdkdefault.transport.NfcCardReader;
import cn.com.ralvivan.sdkdefault.transport.SocketClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一次 NFC 读卡会话：服务器通过本机向身份证发送命令，再送回解出的身份信息与头像。
 * 服务器帧：4 字节命令，4 字节长度（小端），报体。
 */
public final class Session implements DataListener {

	/** 服务器帧的命令字节 */
	static final byte CARD_COMMAND = 3, IDENTITY = 5, PHOTO = 6, SAM_ERROR = 7;

	/** 读卡中；结束时 lastStatus 为 0 成功，-1 服务器无法连接，1 SAM 错误，2 卡错误，3 超时 */
	static final int READING = 4;

	static final int RETRIES = 2;

	static final long TIMEOUT = 30000;

	/**
	 * The handler is static, so the newest Session replaces it for all instances; retryLeft is
	 * shared the same way.
	 */
	static SessionHandler handler;
	static int retryLeft;

	SocketClient socketClient;
	String host;
	int port;
	byte[] packet;
	String errorResult;
	final Handler callback;
	final DataListener listener = this;
	final KeyGenerator keyGenerator = new KeyGenerator();
	final ResultFactory resultFactory = new ResultFactory();
	volatile IdentityCardZ cardInfo = new IdentityCardZ();
	volatile boolean reading;
	volatile boolean retrying;
	volatile boolean avatarReady;
	/**
	 * Starts at 3, the timeout value, until a read sets READING.
	 */
	volatile int lastStatus = 3;

	private NfcCardReader cardReader;
	private final Map<Integer, byte[]> responses = new HashMap<Integer, byte[]>();
	private int step;

	public Session(Handler callback) {
		this.callback = callback;
		HandlerThread thread = new HandlerThread("session");
		thread.start();
		// Each Session starts its own looper thread, and the static handler is bound to that
		// thread.
		handler = new SessionHandler(this, thread.getLooper());
	}

	/** 读一张卡，等到会话结束；返回卡信息的 JSON，或失败结果 */
	public String readCard(NfcCardReader cardReader, String host, int port) {
		this.cardReader = cardReader;
		this.host = host;
		this.port = port;
		cardInfo = new IdentityCardZ();
		errorResult = null;
		retrying = false;
		avatarReady = false;
		retryLeft = RETRIES;
		lastStatus = READING;
		reset();
		retry();
		// The loop waits while the read is running, or while it has succeeded but the photo has
		// not yet filled avatar; it polls every 20 ms for at most 30 s.
		long deadline = System.currentTimeMillis() + TIMEOUT;
		while ((lastStatus == READING || lastStatus == 0 && cardInfo.avatar == null)
				&& System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// A read still running at the deadline is reported as 3, the timeout status.
		if (lastStatus == READING) {
			lastStatus = 3;
		}
		close();
		// A failure returns the status as a decimal string; for example, an unreachable server
		// gives "-1".
		return lastStatus == 0 ? toJson(cardInfo) : resultFactory.createResult(lastStatus);
	}

	/** 再连一次服务器 */
	void retry() {
		reading = true;
		new ConnectThread(this).start();
	}

	/** 清除一次读卡的中间状态 */
	synchronized void reset() {
		responses.clear();
		step = 0;
	}

	/** 断开服务器 */
	void close() {
		reading = false;
		try {
			if (socketClient != null) {
				socketClient.disconnect();
			}
		} catch (IOException e) {
			DeviceLogger.log("SENTER.DEVICE_LOG", "断开出错: " + e);
		}
	}

	@Override
	public void onReceive(byte[] data) {
		// A 3-byte packet that starts with 0xFF is not a frame and only posts message 90000001.
		if (data.length == 3 && data[0] == (byte) 0xFF) {
			handler.sendEmptyMessage(90000001);
			return;
		}
		// 一次可能收到两帧
		for (int at = 0; at + 8 <= data.length; ) {
			int length = BluetoothConnection.bytesToInt(Arrays.copyOfRange(data, at + 4, at + 8));
			// If the declared body runs past the received bytes, copyOfRange pads the body with
			// zeros.
			byte[] body = Arrays.copyOfRange(data, at + 8, at + 8 + length);
			switch (data[at]) {
			case CARD_COMMAND:
				answerCard(body);
				break;
			case IDENTITY:
				handler.obtainMessage(30000003, identity(body)).sendToTarget();
				break;
			case PHOTO:
				handler.obtainMessage(40000004, body).sendToTarget();
				break;
			case SAM_ERROR:
				handler.sendEmptyMessage(10003);
				break;
			default:
				break;
			}
			at += 8 + length;
		}
	}

	/** 把服务器的命令交给卡，卡的应答送回服务器 */
	private synchronized void answerCard(byte[] command) {
		// Each card answer is stored under a new step number, so the waiter below picks up this
		// command's answer only.
		step++;
		responses.put(step, cardReader.writeCard(command));
		try {
			byte[] answer = (byte[]) new HandleResponseWaiter(this, this, responses, step).call();
			// The reply repeats the card-command byte, adds 0, 0 and 0x20, then the 4-byte answer
			// length, then the answer itself.
			byte[] head = BluetoothConnection.concat(new byte[] {CARD_COMMAND, 0, 0, 0x20}, BluetoothConnection.intToBytes(answer.length));
			socketClient.send(BluetoothConnection.concat(head, answer));
			handler.obtainMessage(20000002, step).sendToTarget();
		} catch (Exception e) {
			DeviceLogger.log("SENTER.NFC_CARD_LOG", "卡无应答: " + e.getMessage());
			// A card that gives no answer, or a failed send, is reported with message 10002 rather
			// than thrown.
			handler.sendEmptyMessage(10002);
		}
	}

	/** 服务器送来的身份信息 (JSON，字段名同 IdentityCard) */
	private static IdentityCard identity(byte[] body) {
		IdentityCard card = new IdentityCard();
		try {
			JSONObject json = new JSONObject(new String(body, "UTF-8"));
			// JSON keys must match the field names exactly, including their case and spelling, for
			// example "ehtnic" and "Uuid"; missing keys leave the fields null.
			for (Field field : IdentityCard.class.getFields()) {
				if (json.has(field.getName())) {
					String value = json.getString(field.getName());
					// If parsing fails partway, the card comes back with only the fields set
					// before the error.
					field.set(card, field.getType() == byte[].class ? Base64.decode(value, Base64.NO_WRAP) : value);
				}
			}
		} catch (Exception e) {
			DeviceLogger.log("SENTER.DEVICE_LOG", "身份信息有误: " + e);
		}
		return card;
	}

	private static String toJson(IdentityCardZ card) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : IdentityCardZ.class.getFields()) {
				Object value = field.get(card);
				// Android's JSONObject.put removes the key when the value is null, so fields that
				// are not set are left out of the result.
				json.put(field.getName(), value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : value);
			}
		} catch (Exception e) {
			DeviceLogger.log("SENTER.DEVICE_LOG", "卡信息有误: " + e);
		}
		return json.toString();
	}

	/** 客户端密钥 */
	static final class KeyGenerator {

		/** 生成 RSA 密钥对，返回公钥 (X.509) */
		byte[] genKeyPair() throws NoSuchAlgorithmException {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// The public key's encoded form is the standard X.509 SubjectPublicKeyInfo.
			generator.initialize(1024);
			return generator.generateKeyPair().getPublic().getEncoded();
		}
	}

	/** 读卡失败时的结果 */
	static final class ResultFactory {

		String createResult(int code) {
			// The status code becomes the failure result as its decimal text, so 1 gives "1".
			return String.valueOf(code);
		}
	}
}
