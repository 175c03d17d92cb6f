/*
 * Turns session events into session state and caller callbacks on the Looper it was built with.
 * Each of the three failure codes (90000001 server unreachable, 10002 card error, 10003 SAM error)
 * sleeps one second, clears the reading flags, resets the session and spends one unit of the
 * static Session.retryLeft. While retryLeft stays at or above zero, session.retry() runs;
 * otherwise the session is closed, lastStatus is set and a final failure code goes to
 * session.callback. Success codes copy card data into session.cardInfo and forward a fresh Message
 * to the callback.
 */
package cn.com.ralvivan.sdkdefault.mediator.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class SessionHandler extends Handler {
	
	private Session session;

	/////////////////////////////////////////////////////////////////////
	//
	/////////////////////////////////////////////////////////////////////
	SessionHandler(Session session, Looper looper) {
		super(looper);
		this.session = session;
	}
	
	/////////////////////////////////////////////////////////////////////
	//
	/////////////////////////////////////////////////////////////////////
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		//服务器无法连接
		case 90000001: {
			long st = System.nanoTime();
			// The one-second pause runs on the handler's own thread, so no other message is
			// handled during it.
			SystemClock.sleep(1000);
			session.reading = false;
			session.avatarReady = false;
			// retryLeft is static, so all Session instances share one retry budget. Starting from
			// 1, the first failure leaves 0 and retries, and the next leaves -1 and gives up.
			Session.retryLeft--;
			session.reset();
			DeviceLogger.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + Session.retryLeft);
			if (Session.retryLeft >= 0) {
				session.retrying = true;
				long et = System.nanoTime();
				DeviceLogger.log("test time:", ((et - st) / 1000000) + "ms :" + ((et - st) % 1000000));
				session.retry();
			} else {
				session.close();
				session.avatarReady = false;
				// lastStatus records the last outcome: -1 here, 2 after card errors, 1 after SAM
				// errors and 0 once the avatar arrives.
				session.lastStatus = -1;
				if (session.callback != null) {
					session.callback.sendEmptyMessage(90000001);
				}
				session.retrying = false;
			}
			break;
		}
			//连接成功
		case 10000001: {
			if (session.callback != null) {
				session.callback.sendEmptyMessage(10000001);
			}
			break;
		}
		// 进度
		case 20000002: {
			// Progress is not forwarded while lastStatus is 3.
			if (session.lastStatus != 3) {
				// A new Message is built because Android recycles msg after handleMessage returns,
				// so msg itself cannot be sent on.
				Message message = new Message();
				message.what = msg.what;
				message.obj = msg.obj;
				if (session.callback != null) {
					session.callback.sendMessage(message);
				}
			}
			break;
		}
		//读卡成功
		case 30000003: {
			IdentityCard tempCard = (IdentityCard) msg.obj;
			
			session.cardInfo.cardNo       = tempCard.number;
			session.cardInfo.name         = tempCard.name;
			session.cardInfo.sex          = tempCard.sex;
			session.cardInfo.ethnicity    = tempCard.ehtnic;
			session.cardInfo.address      = tempCard.address;
			session.cardInfo.authority    = tempCard.signedBy;
			session.cardInfo.originalBytes = tempCard.originalBytes;
			session.cardInfo.originalString= tempCard.originalString;
			session.cardInfo.checkcode    = tempCard.checkcode;
			session.cardInfo.picwlt       = tempCard.picwlt;
			session.cardInfo.Uuid         = tempCard.Uuid;
			session.cardInfo.TimeTag      = tempCard.TimeTag;
			session.cardInfo.SignStr      = tempCard.SignStr;
			// 日期加分割号'.'
			String startDate = tempCard.startDate;
			String endDate = tempCard.endDate;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
			SimpleDateFormat sdfb = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

			// 生日格式化
			SimpleDateFormat sdfb2 = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
			String birthdayStr = "";
			try {
				// For example, "19900315" becomes "1990 年 03 月 15 日"; a parse failure leaves the
				// birthday empty.
				birthdayStr = sdfb2.format(sdfb.parse(tempCard.birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			session.cardInfo.birth = birthdayStr;
			try {
				startDate = sdf.format(sdfb.parse(tempCard.startDate));
				// An end date containing 长期 is kept as given. Otherwise "20300101" becomes
				// "2030.01.01", giving a period such as "2020.01.01-2030.01.01".
				if (tempCard.endDate.contains("长期")) {
					endDate = tempCard.endDate;
				} else {
					endDate = sdf.format(sdfb.parse(tempCard.endDate));
				}
			} catch (Exception e) {
				DeviceLogger.log("test", e.toString());
			}
			session.cardInfo.period = startDate + "-" + endDate;
			session.cardInfo.dn     = tempCard.DN;
			session.cardInfo.SAMID  = tempCard.SAMID;
			// 还剩头像
			// 回调
			Message message = new Message();
			message.what = msg.what;
			message.obj = msg.obj;
			if (session.callback != null) {
				session.callback.sendMessage(message);
			}
			// A successful read ends the retry cycle, so the next connect is reported to the
			// callback again.
			session.retrying = false;
			break;
		}
		//读取头像
		case 40000004: {
			// avatarReady and lastStatus 0 mark the read as complete; the avatar bytes go into
			// cardInfo and the same object goes to the callback.
			session.avatarReady = true;
			session.lastStatus = 0;
			byte[] avatar = (byte[]) msg.obj;
			session.cardInfo.avatar = avatar;
			Message message = new Message();
			message.what = 40000004;
			message.obj = msg.obj;
			if (session.callback != null) {
				session.callback.sendMessage(message);
			}
			System.gc();
			break;
		}
			// CARD ERROR
		case 10002: {
			long st = System.nanoTime();
			SystemClock.sleep(1000);
			DeviceLogger.log("SENTER.DEVICE_LOG", "b");
			DeviceLogger.log("SENTER.DEVICE_LOG", "c");
			session.reading = false;
			session.avatarReady = false;
			session.retrying = false;
			session.reset();
			DeviceLogger.log("SENTER.DEVICE_LOG", "d");
			DeviceLogger.log("SENTER.DEVICE_LOG", "e");
			// Card and SAM errors clear retrying before the decrement and set it again only if a
			// retry follows. After the last retry, both report 90000009 to the caller.
			Session.retryLeft--;
			DeviceLogger.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + Session.retryLeft);
			if (Session.retryLeft >= 0) {
				session.retrying = true;
				long et = System.nanoTime();
				DeviceLogger.log("test time:", ((et - st) / 1000000) + "ms :" + ((et - st) % 1000000));
				session.retry();
			} else {
				session.avatarReady = false;
				session.lastStatus = 2;
				session.close();
				if (session.callback != null) {
					session.callback.sendEmptyMessage(90000009);
				}
				session.retrying = false;
			}
			break;
		}
			// SAM ERROR
		case 10003: {
			long st = System.nanoTime();
			SystemClock.sleep(1000);
			Session.retryLeft--;
			session.reset();
			session.reading = false;
			session.avatarReady = false;
			session.retrying = false;
			DeviceLogger.log("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR" + Session.retryLeft);
			if (Session.retryLeft >= 0) {
				session.retrying = true;
				long et = System.nanoTime();
				DeviceLogger.log("test time:", ((et - st) / 1000000) + "ms :" + ((et - st) % 1000000));
				session.retry();
			} else {
				session.close();
				session.avatarReady = false;
				session.lastStatus = 1;
				if (session.callback != null) {
					session.callback.sendEmptyMessage(90000009);
				}
				session.retrying = false;
			}
			break;
		}
		default: {
			break;
		}
		}
	}
}
