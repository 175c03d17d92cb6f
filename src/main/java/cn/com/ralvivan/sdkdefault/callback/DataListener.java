/*
 * Callback that hands on raw bytes received from the server; Session implements it and parses the
 * bytes as frames.
 */
package cn.com.ralvivan.sdkdefault.callback;

/** 接收服务器数据。 */
public interface DataListener {

	void onReceive(byte[] data);
}
