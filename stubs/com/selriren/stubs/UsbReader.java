/*
 * Stand-in: the USB (OTG) card reader. attach() lists a device with one interface and its two bulk
 * endpoints (0 IN, 1 OUT) in UsbManager; its connection, a Robolectric shadow of
 * UsbDeviceConnection, takes a framed command in a 64-byte packet and answers it from the card in
 * 64-byte packets, several for a long answer. The reset command is taken and not answered.
 */
package com.selriren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbReader {
    private static Card card;
    private static String serial;
    private static final byte[] RESET = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();

    /** Plugs the reader, holding this card, into the phone; gives the device. */
    public static UsbDevice attach(Context context, Card inserted, String serialNumber) {
        card = inserted;
        serial = serialNumber;
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0, "stand-in", "card reader", "1.0",
                new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] packet = packets.poll();
            if (packet == null) return 0;
            System.arraycopy(packet, 0, buffer, 0, 64);
            return 64;
        }
        byte[] frame = Arrays.copyOf(buffer, length);
        if (Arrays.equals(RESET, Arrays.copyOfRange(frame, 2, 7))) {
            packets.clear();
            return length;
        }
        byte[] answer = card.answerFrame(frame);
        for (int at = 0; at < answer.length; at += 64) {
            packets.add(Arrays.copyOfRange(answer, at, at + 64));
        }
        return length;
    }

    @Implementation
    protected String getSerial() {
        return serial;
    }

    @Implementation
    protected void close() {
        packets.clear();
    }
}
