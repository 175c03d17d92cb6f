/*
 * Talks to a USB card reader through bulk transfers on interface 0, writing to endpoint 1 and
 * reading from endpoint 0. The constructor opens and claims the device at once. transceive() pads
 * each command to 64 bytes, writes it and collects a reply that can span several 64-byte packets.
 * release() closes the USB connection. The ConnectionState set by open() and close() is only a
 * flag, which transceive() sets to CLOSE on errors so callers can check getState(), and neither
 * method touches the USB connection.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.util.Arrays;

public class UsbCardReader {
    private volatile ConnectionState state;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;

    private UsbEndpoint readEndpoint = null;
    private UsbEndpoint writeEndpoint = null;

    public UsbCardReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        usbInterface = this.usbDevice.getInterface(0);
        // Endpoint order is fixed: index 1 is the write endpoint and index 0 the read endpoint.
        // The interface is claimed with force set, which detaches any kernel driver.
        writeEndpoint = usbInterface.getEndpoint(1);
        readEndpoint = usbInterface.getEndpoint(0);
        connection = this.usbManager.openDevice(usbDevice);
        connection.claimInterface(usbInterface, true);
    }

    private synchronized void setState(ConnectionState state){
        this.state = state;
    }

    /**
     * Compares only the first four bytes with two fixed error headers, so the response needs at
     * least four bytes; readbuf always has 64.
     */
    private synchronized boolean isErrorResponse(byte[] response) {
        byte[] error1 = {0x05, 0x00, 0x6d, 0x00};
        byte[] error2 = {0x03, 0x00, (byte) 0xF0, 0x00};
        return Arrays.equals (error1, Arrays.copyOfRange(response, 0, 4))
                || Arrays.equals (error2, Arrays.copyOfRange(response, 0, 4));
    }

    private synchronized int bulkRead(byte[] buf) {
        return connection.bulkTransfer(readEndpoint, buf, buf.length, 3000);
    }

    public final String getSerialNumber() {
        return connection.getSerial();
    }

    /**
     * Returns null for the reset command or an empty read. Otherwise it returns the first 64-byte
     * packet, plus further packets when the length header asks for them. A failed write or an
     * error header sets the state to CLOSE, but a buffer is still returned.
     */
    public final synchronized byte[] transceive(byte[] cmd) {
        int readLength = -1;
        byte[] readbuf = new byte[64];
        // Commands shorter than 64 bytes are zero-padded to one full packet. Example: a 10-byte
        // command is sent as those 10 bytes plus 54 zeros.
        if (cmd.length < 64) {
            byte[] sendBuf = new byte[64];
            for (int i = 0; i < cmd.length; i++) {
                sendBuf[i] = cmd[i];
            }
            cmd = sendBuf ;
        }
        int length = this.connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);
        // Up to three write attempts. Any result other than exactly 64 bytes written counts as a
        // failure.
        if (length != 64) {
                length = this.connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);
        }
        if (length != 64) {
            length = this.connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);
        }
        if (length != 64) {
            close();
            DeviceLogger.log("USB写异常", length + "");
        } else {
            // Compares the first seven bytes of the padded command with the reset command. On a
            // match it returns null and reads nothing.
            byte[] compare = Arrays.copyOfRange(cmd, 0, 7);
            byte[] resetCommand = {(byte) 0x40, (byte) 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};
            if (Arrays.equals(compare, resetCommand)){
                DeviceLogger.log("SENTER.DEVICE_LOG", "读卡成功，复位机器，不读了");
                return null;
            }
            readLength = this.connection.bulkTransfer(readEndpoint, readbuf, readbuf.length, 3000);//开始读
            if (readLength < 0) {
                close();
                DeviceLogger.log("USB读卡器异常", readLength + "");
            } else if (readLength == 0) {
                DeviceLogger.log("未接收到数据", "");
                return null ;
            } else if (isErrorResponse(readbuf)) {
                close();
                DeviceLogger.log("USB读卡器异常", "需要重试");
            }

            // the first two bytes hold the total response length
            int total_length = BluetoothConnection.bytesToShort(new byte[]{readbuf[0], readbuf[1]});

            DeviceLogger.log("___otg收到数据:", String.format("total_length = %d", total_length));
            // Each further packet takes 64 off the total. Example: a header of 150 leaves 86 after
            // the first packet, so two more packets are read (86, then 22, then -42) and 192 bytes
            // come back. A header of 64 or less returns the first packet alone.
            if (total_length - 64 > 0) {
                total_length -= 64;
            } else {
                return readbuf;
            }
            do {
                byte[] temp = new byte[64];
                int tempLength = bulkRead(temp);
                DeviceLogger.log("单个数据:", BluetoothConnection.bytesToHex(temp));
                // One retry per packet. A second empty read returns only what has been collected
                // so far.
                if (tempLength <= 0) {
                    tempLength = bulkRead(temp);
                }
                if (tempLength <= 0) {
                    DeviceLogger.log("拼接数据:", "break");
                    return readbuf;
                }
                // concat builds a new array each time, so the result grows by a full 64 bytes per
                // packet, including any padding after the real data.
                readbuf = BluetoothConnection.concat(readbuf, temp);
                DeviceLogger.log("拼接数据:", BluetoothConnection.bytesToHex(readbuf));
                total_length-=64;
                if (total_length <=0){
                    break;
                }
            } while (true);
        }
        return readbuf;
    }

    public final synchronized ConnectionState getState(){
        return state;
    }

    /**
     * open() and close() only set the flag; release() is what closes the USB connection.
     */
    public final synchronized void open(){
        setState(ConnectionState.OPEN);
    }

    public final synchronized void close(){
        setState(ConnectionState.CLOSE);
    }

    public final synchronized void release() {
        connection.close();
    }

}
