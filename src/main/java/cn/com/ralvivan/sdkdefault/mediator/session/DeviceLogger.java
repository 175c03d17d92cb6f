/*
 * Single logging helper that sends each message to Android's debug log under the given tag.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import android.util.Log;

/** SDK 日志。 */
public final class DeviceLogger {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
