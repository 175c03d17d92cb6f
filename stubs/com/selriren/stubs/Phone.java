/*
 * Stand-in for the phone around the app: starts MainActivity under Robolectric as Android would,
 * with NFC and Bluetooth on and the app pointed (preferences ServerAddress, ServerPort) at the
 * card server stand-in on 127.0.0.1. Calls PXTTool as Cordova's PluginManager.exec does and keeps
 * every PluginResult it gets back.
 */
package com.selriren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.selriren.sddwTest.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class Phone {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView appView;
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();

    public Phone(int serverPort) throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(controller.get());
        appView.getPreferences().set("ServerAddress", "127.0.0.1");
        appView.getPreferences().set("ServerPort", serverPort);
    }

    /** Calls the plugin's action with its JSON argument, as JavaScript does through Cordova. */
    public void call(String action, String args) throws JSONException {
        appView.getPluginManager().getPlugin("PXTTool").execute(action, args, new CallbackContext("PXTTool" + action, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** Runs the main thread until a result ends the call or the time is up. */
    public boolean awaitEnd(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult result : results) {
                if (!result.getKeepCallback()) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
