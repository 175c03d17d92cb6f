/*
 * Waits briefly for the reply at index in the shared map, holding lock the whole time. It sleeps
 * 12 ms between checks and gives up after the fourth, about 48 ms in all. A missing entry raises
 * an exception, but an entry shorter than two bytes is still returned once the wait ends.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import java.util.Map;
import java.util.concurrent.Callable;

final class HandleResponseWaiter implements Callable {

	private Session lock;

	private Map responses;

	private int index;

	private int retryCount = 0;

	HandleResponseWaiter(Session session, Session lock, Map responses, int index) {
		this.responses = responses;
		this.index = index;
		this.lock = lock;
	}

	@Override
	public final Object call() throws Exception {
		synchronized (lock) {
			while (responses.get(index) == null || ((byte[]) responses.get(index)).length < 2) {
				try {
					Thread.sleep(12);
					if (++retryCount >= 4) {
						break;
					}
				} catch (InterruptedException e) {
					DeviceLogger.log("SENTER.NFC_CARD_LOG", "Interrupted!");
				}
			}
			
			if (responses.get(index) == null) {
				throw new Exception("NFC卡读取失败!");
			}
		}
		return responses.get(index);
	}
}
