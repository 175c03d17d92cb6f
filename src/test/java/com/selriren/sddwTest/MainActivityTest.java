/*
 * Robolectric check that the app's Phone harness loads index.html from the assets into its WebView
 * and registers PXTTool under that name.
 */
package com.selriren.sddwTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selriren.cordova.xttool.PXTTool;
import com.selriren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsLaunchPageAndPXTTool() throws Exception {
        Phone phone = new Phone(0);
        // The URL comes from the WebView shadow's last load.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) phone.appView.getView()).getLastLoadedUrl());
        assertTrue(phone.appView.getPluginManager().getPlugin("PXTTool") instanceof PXTTool);
    }
}
