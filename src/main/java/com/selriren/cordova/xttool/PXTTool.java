/*
 * Exposes three web-layer actions: starting an NFC ID card read, reading a SIM ICCID through a
 * Bluetooth reader, and writing an IMSI and phone number to a SIM. initialize must run first; it
 * applies the server address and port preferences and builds both reader helpers around one shared
 * handler. An NFC read has two phases: nfcReadCard arms the helper and opens the NFC callback,
 * then the tag arrives through onNewIntent and NFCReadTask reads it off the UI thread. Helper
 * messages reach MyHandler, which forwards progress on that same callback. Bluetooth actions run
 * on the calling thread inside execute and close their callback before returning.
 */
package com.selriren.cordova.xttool;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Cordova plugin for NFC ID card reading and Bluetooth SIM card reading/writing
 * 
 */
public class PXTTool extends CordovaPlugin {
	/**
	 * Callback of the most recent execute call; both Bluetooth actions answer on it.
	 */
	private CallbackContext callbackContextp;
	/**
	 * Stays open across NFC progress and final results; NFCReadTask and MyHandler both send on it.
	 */
	private CallbackContext nfcCallbackContext;
	private NFCReaderHelper mNFCReaderHelper;
	private BlueReaderHelper mBlueReaderHelper;
	private String server_address="senter-online.cn";
    private int server_port=10002;
	/**
	 * Static so NFCReadTask can post through PXTTool.uiHandler; each initialize replaces it.
	 */
	public static Handler uiHandler;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		uiHandler = new MyHandler();
		// Config preferences override the defaults, and both helpers receive the same address and
		// port.
		server_address = preferences.getString("ServerAddress", server_address);
		server_port = preferences.getInteger("ServerPort", server_port);

		mNFCReaderHelper = new NFCReaderHelper(cordova.getActivity(), uiHandler);
		mNFCReaderHelper.setServerAddress(server_address);
		mNFCReaderHelper.setServerPort(server_port);
		
		mBlueReaderHelper = new BlueReaderHelper(cordova.getActivity() ,uiHandler);
		mBlueReaderHelper.setServerAddress(server_address);
		mBlueReaderHelper.setServerPort(server_port);
	}
	@Override
	public boolean execute(String action, final String args, final CallbackContext callbackContext) throws JSONException {
		// Every call replaces the stored callback; nfcReadCard keeps its own for the NFC results
		// and progress messages that come later.
		this.callbackContextp = callbackContext;
		// Any other action still returns true, and no result is sent for it.
		return action.equals("nfcReadCard") ? this.nfcReadCard() : 
				action.equals("blureadSim") ? this.blureadSim(args) : 
				action.equals("bluWriteCard") ? this.bluWriteCard(args) : true;
	}

/*
============================nfc=====================
*/
	public boolean nfcReadCard() {

		// Arms the helper so a later tag intent can be read; the card data itself comes back
		// through onNewIntent.
		mNFCReaderHelper.read(cordova.getActivity());
		nfcCallbackContext = callbackContextp;

		// 返回的数据
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("state", "doing");
			jobj.put("info", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pr = new PluginResult(PluginResult.Status.OK, jobj.toString());
        // Keeping the callback open lets later progress and end results reach the same JavaScript
        // callback.
        pr.setKeepCallback(true);
        callbackContextp.sendPluginResult(pr);
		return true;
	}

	//===========================蓝牙===========================
	public boolean blureadSim(String args) {
      
		//获取bluetoothAddress
		String address = "";
		try {
			JSONObject jobj = new JSONObject(args);
            // If args has no "address", the exception is logged and the empty address is passed to
            // registerBlueCard.
            address = jobj.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		//连接蓝牙读卡器
		boolean connected = mBlueReaderHelper.registerBlueCard(address);
		if (connected) {
			byte[] iccid = new byte[128];
			// Only a return of -1 counts as failure; any other value, such as 0 or 20, sends the
			// buffer's contents as the ICCID.
			int rev = mBlueReaderHelper.readSimICCID(iccid);
			switch (rev) {
			case -1:
				callbackContextp.error("读卡失败");
				break;
			default:
			    // Unused bytes of the zero-filled buffer are stripped as NUL characters.
			    PluginResult pr = new PluginResult(PluginResult.Status.OK, new String(iccid).replaceAll("\0", ""));
			    pr.setKeepCallback(false);
			    callbackContextp.sendPluginResult(pr);
				break;
			}
		} else {
			callbackContextp.error("读卡失败");
		}
		
		return true;
	}
	
	
	public boolean bluWriteCard(String args) {
		
		//获取参数
		String phoneNum = "";
        String imsi = "";
        String address = "";
		try {
			JSONObject jobj = new JSONObject(args);
			phoneNum = jobj.getString("phoneNum");
	        imsi = jobj.getString("imsi");
	        address = jobj.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		//连接蓝牙读卡器
		boolean connected = mBlueReaderHelper.registerBlueCard(address);
		if (connected) {
			PluginResult pr;
			//写卡
			boolean success = mBlueReaderHelper.writeSimCard(imsi, phoneNum);
			if(success){
				pr = new PluginResult(PluginResult.Status.OK, "写卡成功");
			}else{
				pr = new PluginResult(PluginResult.Status.ERROR, "写卡失败");
			}
			pr.setKeepCallback(false);
		    callbackContextp.sendPluginResult(pr);
		} else {
			callbackContextp.error("写卡失败");
		}
		
		return true;
	}
	
	
//=======================================================================

	

//=======================================此处为nfc处理
	private AsyncTask<Void, Void, String> nfcTask = null;
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean isUseful = mNFCReaderHelper.isNFC(intent);
		if (isUseful) {
			// A tag that arrives while a read is running is ignored, because each branch of
			// onPostExecute resets nfcTask to null.
			if (nfcTask == null) {
				Log.e("MainActivity", "返回的intent可用");
				nfcTask = new NFCReadTask(intent).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
			}
		} else {
			Log.e("MainActivity", "返回的intent不可用");
		}
	}

	private class NFCReadTask extends AsyncTask<Void, Void, String> {
		private Intent mIntent = null;

		public NFCReadTask(Intent i) {
			mIntent = i;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return mNFCReaderHelper.readCardWithIntent(mIntent);
		}

		@Override
		protected void onPostExecute(String strCardInfo) {
			// An empty result first posts a message code to the handler and then errors. A result
			// of one or two characters, such as "41", is sent as the error text. Three or more
			// characters are treated as card data.
			if (TextUtils.isEmpty(strCardInfo)) {
				PXTTool.uiHandler.sendEmptyMessage(90000009);
				nfcCallbackContext.error(strCardInfo);
				nfcTask = null;
			} else if (strCardInfo.length() <= 2) {
				nfcCallbackContext.error(strCardInfo);
				nfcTask = null;
			} else {
				
				//1.构造返回的数据的json对象
				//2.pluginresult
				//3.query送回
				JSONObject jobj = new JSONObject();
				try {
					// The "end" state marks the final result, unlike the "doing" states that come
					// before it.
					jobj.put("state", "end");
					jobj.put("info", strCardInfo);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
				PluginResult pr = new PluginResult(PluginResult.Status.OK, jobj.toString());
				pr.setKeepCallback(false);
                nfcCallbackContext.sendPluginResult(pr);
				//如果结束了,就要把此线程重置
                nfcTask = null;
				super.onPostExecute(strCardInfo);
			}

		}
	}

	// 界面显示handler，用与界面更新
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Codes 112, 113 and 144, and any unlisted code, are ignored; only 20000002 is
			// forwarded to JavaScript.
			switch (msg.what) {
			case 112:
			case 113:
			case 144:
				break;
			case 20000002:
				// The sender must put an Integer in obj; the cast unboxes it.
				int progress_value = (int) msg.obj;
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("state", "doing");
					jobj.put("info", progress_value);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
                PluginResult pr = new PluginResult(PluginResult.Status.OK, jobj.toString());
                pr.setKeepCallback(true);
                nfcCallbackContext.sendPluginResult(pr);
				break;
			default:
				break;
			}
		}
	}
	
}
