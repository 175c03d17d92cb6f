/*
 * The start: runs the app in its host here, Robolectric, with the stand-ins (card server, NFC ID
 * card, Bluetooth SIM reader, USB reader) built from the input file, makes the one PXTTool call
 * given on the command line and prints every PluginResult it gets back. See the README:
 *   mvn -q test -Dtest=Start [-Daction=ACTION -Dargs='JSON'] [-Dinput=stubs/data/card1.properties]
 * -Daction=usb -Dargs=HEX instead sends one command to the USB reader through UsbCardReader.
 */
package com.selriren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.webkit.WebView;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;
import cn.com.ralvivan.sdkdefault.transport.UsbCardReader;

import java.util.Arrays;
import java.util.Properties;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothReader.class, UsbReader.class})
public class Start {

    @Test
    public void start() throws Exception {
        String action = System.getProperty("action", ""), args = System.getProperty("args", "{}");
        Properties input = Card.input(System.getProperty("input", "stubs/data/card1.properties"));
        if (action.equals("usb")) {
            usb(args, input);
            return;
        }
        Card sim = Card.sim(input.getProperty("iccid"));
        BluetoothReader.readers.put(input.getProperty("reader"), sim);
        try (CardServer server = new CardServer()) {
            Phone phone = new Phone(server.port());
            System.out.println("page: " + shadowOf((WebView) phone.appView.getView()).getLastLoadedUrl());
            for (PluginEntry entry : phone.appView.getPluginManager().getPluginEntries()) {
                System.out.println("plugin: " + entry.service + " (" + entry.pluginClass + ")");
            }
            if (action.isEmpty()) return;
            phone.call(action, args);
            if (action.equals("nfcReadCard")) {
                phone.controller.newIntent(NfcCard.intent(Card.idCard(input)));
                phone.awaitEnd(40000);
            }
            for (PluginResult result : phone.results) {
                System.out.println("result: " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getStrMessage());
            }
            if (action.equals("bluWriteCard")) {
                System.out.println("SIM IMSI file: " + BluetoothConnection.bytesToHex(sim.files.get(Card.IMSI)));
                System.out.println("SIM MSISDN record: " + BluetoothConnection.bytesToHex(sim.files.get(Card.MSISDN)));
            }
        }
    }

    private static void usb(String command, Properties input) {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbCardReader reader = new UsbCardReader(manager, UsbReader.attach(context, Card.idCard(input), input.getProperty("serial")));
        reader.open();
        byte[] answer = reader.transceive(CardConstants.wrap(BluetoothConnection.hexStringToBytes(command)));
        System.out.println("answer: " + (answer == null ? "none" : BluetoothConnection.bytesToHex(Arrays.copyOf(answer, BluetoothConnection.bytesToShort(answer)))));
        System.out.println("state: " + reader.getState() + ", serial: " + reader.getSerialNumber());
        reader.release();
    }
}
