/*
 * Two-valued open or closed state that readers report; the USB reader test checks it through
 * getState.
 */
package cn.com.ralvivan.sdkdefault.transport;

public enum ConnectionState {
	OPEN, CLOSE
}
