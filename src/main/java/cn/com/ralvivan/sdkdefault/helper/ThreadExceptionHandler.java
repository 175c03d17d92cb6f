/*
 * Handler for uncaught thread exceptions that only logs the thread name and the exception under
 * SENTER.DEVICE_LOG; it neither rethrows nor ends anything itself.
 */
package cn.com.ralvivan.sdkdefault.helper;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

/** 线程未捕获异常：记录日志。 */
public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		DeviceLogger.log("SENTER.DEVICE_LOG", thread.getName() + " 异常: " + ex);
	}
}
