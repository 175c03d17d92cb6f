/*
 * Holds one serial-port link to a Bluetooth device: the UUID, the socket, the streams and the
 * handler that hears connect results, all shared with BluetoothConnectTask and BluetoothReadTask.
 * open() builds a connect task, which replaces any earlier socket, and connects on the calling
 * thread. write() then pushes bytes straight to the output stream, and read() runs a read task on
 * a short-lived executor with a two-second limit. close() releases the streams, the socket's
 * descriptor and the socket. The static helpers join byte arrays, convert to and from hex, and
 * pack little-endian integers, and UsbCardReader and NfcCardReader also call them.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothConnection {
    /**
     * Standard SPP service UUID, used by both service-record socket factories in
     * BluetoothConnectTask.
     */
    UUID    sppUuid      = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Written by BluetoothConnectTask and nulled by close(). BluetoothReadTask checks it for null
     * before touching inputStream.
     */
    BluetoothSocket socket   = null;
    InputStream     inputStream  = null;
    OutputStream    outputStream = null;
    BluetoothDevice device;
    /**
     * Receives message 112 from BluetoothConnectTask after a connect and 113 after a failure, each
     * carrying the device name.
     */
    final Handler handler;

    public BluetoothConnection(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    /**
     * Returns 0x90 after the write and flush succeed, and 0xf8 on any exception, including the
     * NullPointerException raised when open() never set outputStream.
     */
    public final int write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "blue btwrite ok");
            return 0x90;
        } catch (Exception e) {
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");
        }
        return 0xf8;
    }

    /**
     * Returns false when socket creation or connect failed. An IOException from fetching the
     * streams is caught here and also gives false.
     */
    public final boolean open() {
    	boolean result = false;
        try{
            result = new BluetoothConnectTask(this).connect();
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "open err");
        }
        return result;
    }

    /**
     * Returns the count that inputStream.read put into buf (at most buf.length). It returns -1
     * with no socket, at end of stream, or on timeout, interrupt or failure. Example: a 20-byte
     * reply within 2 seconds gives 20, and a silent device gives -1 after 2000 ms.
     */
    public final int read(byte[] buf) {
        int result = -1;
        int status = 0;
        Future<Integer> future ;
        ExecutorService executor = Executors.newFixedThreadPool(2);
        future = executor.submit(new BluetoothReadTask(this,buf));
        // wait at most 2 seconds for the read to finish
        try {
            future.get(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            status = -1;
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            status = -1;
        } catch (TimeoutException ex) {
            ex.printStackTrace();
            status = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = -1;
        }
        // Reached only after the timed get() succeeded, so this untimed get() returns at once with
        // the finished count.
        if (status != -1){
            try{
                result =  future.get();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                result = status;
            } catch (ExecutionException ex) {
                ex.printStackTrace();
                result = status;
            }catch (Exception ex) {
                ex.printStackTrace();
                result = status;
            }
        }
        // After a timeout this interrupts the worker, and shutdown() stops new tasks without
        // waiting for the worker to end.
        future.cancel(true);
        executor.shutdown();
        return result;
    }


    /**
     * Returns true only when a socket was present and closed without error. Any exception skips
     * the remaining steps, returns false and leaves the later fields as they were.
     */
    public final boolean close() {
        DeviceLogger.log("SENTER.DEVICE_LOG", "d11");
        boolean result = false;
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
                DeviceLogger.log("SENTER.DEVICE_LOG", "mInputStream.close");
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
                DeviceLogger.log("SENTER.DEVICE_LOG", "mOutputStream.close");
            }
            // clearFileDescriptor() must run before socket.close() and while socket is still
            // non-null, because it reads the descriptor field from this socket.
            if (socket != null) {
                clearFileDescriptor();
                socket.close();
                socket = null;
                result = true;
                DeviceLogger.log("SENTER.DEVICE_LOG", "mSocket.close");
            }
        } catch (Exception e) {
            DeviceLogger.log("SENTER.DEVICE_LOG", "d12");
            e.printStackTrace();
        }
        DeviceLogger.log("SENTER.DEVICE_LOG", "d13");
        return result;
    }

    // closes the socket's underlying file descriptor through reflection
    private synchronized void clearFileDescriptor() {
        try {
            // Reads a private platform field. If it is missing or inaccessible, the exception is
            // only logged and socket.close() still runs.
            Field f = BluetoothSocket.class.getDeclaredField("mPfd");
            f.setAccessible(true);
            ParcelFileDescriptor pfd;
            pfd = (ParcelFileDescriptor) f.get(socket);
            if(pfd!=null)
            {
                pfd.close();
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "clearFileDescriptor closed.");
            }
        } catch (Exception e) {
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "LocalSocket could not be cleanly closed.");
        }
    }

    /**
     * Returns a new array of first followed by second when both are non-empty. If second is null
     * or empty, first itself comes back. If first is null or empty, second is returned as is,
     * possibly null. Example: {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if(first!=null && first.length>0){
            if(second!=null && second.length>0){
                byte[] result = new byte[first.length + second.length];
                for(int i = 0; i < first.length+second.length; i ++){
                    if(i < first.length){
                        result[i] = first[i];
                    }else{
                        result[i] = second[i - first.length];
                    }
                }
                first = result;
            }
        }else{
            first = second;
        }
        return first;
    }

    /**
     * Gives two upper-case hex digits per byte with no separator, and an empty string for null or
     * empty input. Example: {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes){
        if(bytes!=null &&bytes.length>0){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if((bytes[i] & 0xFF) < 0x10){ //0~F前面补零
                    sb.append("0");
                }
                sb.append(Integer.toHexString(bytes[i] & 0xFF));
            }
            return sb.toString().toUpperCase();
        }else{
            return "";
        }
    }

    /**
     * Like bytesToHex, but each byte, the last included, is followed by a space: {0x0A,
     * (byte)0xFF} gives "0A FF ".
     */
    public static String bytesToHexSpaced(byte[] bytes){
        if(bytes!=null &&bytes.length>0){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                if((bytes[i] & 0xFF) < 0x10){ //0~F前面补零
                    sb.append("0");
                }
                sb.append(Integer.toHexString(bytes[i] & 0xFF)).append(" ");
            }
            return sb.toString().toUpperCase();
        }else{
            return "";
        }
    }

    /**
     * Parses pairs of hex digits, so the length of s must be even. Example: "0AFF" gives {0x0A,
     * (byte)0xFF}.
     */
    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Needs at least four bytes, yet getShort(0) uses only the first two as a signed little-endian
     * 16-bit value. Example: {0x34,0x12,0,0} gives 4660, and {0xFF,0xFF,0,0} gives -1.
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bytes[0]);
        byteBuffer.put(bytes[1]);
        byteBuffer.put(bytes[2]);
        byteBuffer.put(bytes[3]);
        result = byteBuffer.getShort(0);
        return result;
    }

    /**
     * Little-endian: 258 (0x0102) gives {0x02,0x01,0x00,0x00}.
     */
    public static byte[] intToBytes(int num) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(num);
        return buffer.array();
    }

    /**
     * Keeps only the low 16 bits, little-endian: 0x1234 gives {0x34,0x12}.
     */
    public static byte[] shortToBytes(int sN) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) sN);
        return buffer.array();
    }

    /**
     * Takes arr[0] as the low byte and arr[1] as the high byte of a signed short, so values of
     * 0x8000 and up come back negative. Example: {0x96,0x00} gives 150.
     */
    public static int bytesToShort(byte[] arr ) {
        int result = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(arr[0]);
        byteBuffer.put(arr[1]);
        result =  byteBuffer.getShort(0);
        return result;
    }
}
