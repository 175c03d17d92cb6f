/*
 * Builds an RFCOMM socket for the connection's device when constructed and opens it in connect(),
 * writing the socket and its streams into the shared BluetoothConnection. The constructor picks
 * one of three ways to create the socket from Build fields, then closes whatever the connection
 * held and installs the new socket. connect() locks on the connection object, connects, and
 * reports the outcome to the connection's handler with the device name. call() lets the task run
 * through an executor, but BluetoothConnection.open() calls connect() directly on the calling
 * thread.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.bluetooth.BluetoothSocket;
import android.os.Build;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * The constructor stores the created socket in connection.socket even when it is null. Any earlier
 * socket and its streams are closed first.
 */
public final class BluetoothConnectTask implements Callable {
    /**
     * Shared state: the constructor and connect() read device, sppUuid and handler from it, and
     * write socket, inputStream and outputStream into it.
     */
    private BluetoothConnection connection;


    public BluetoothConnectTask(BluetoothConnection connection) {
        this.connection = connection;
        BluetoothSocket tmp = null;
        try {
            boolean isGetMethod = false;
            // Matches a fixed list of manufacturer and release pairs. On a match, the reflective
            // path below is used instead of the public service-record factories.
            if ((Build.VERSION.RELEASE.startsWith("4.0.") && ((Build.MANUFACTURER.equals("samsung")) || ((Build.MANUFACTURER.equals("HTC")) || (Build.MANUFACTURER.equals("Sony"))))) || (Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER.equals("samsung")) || (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE.equals("2.3.5"))) {
                isGetMethod = true;
            }
            if (!isGetMethod) {
                // Outside that list, one model and release match and one model name get the secure
                // service-record socket, and every other device gets the insecure one. Both find
                // the channel through the SPP UUID.
                boolean shouldUseSecure = ((Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("2013022") && Build.VERSION.RELEASE.equals("4.2.1")) || Build.MODEL.equals("Lenovo A820"));
                if (shouldUseSecure) {
                    tmp = connection.device.createRfcommSocketToServiceRecord(connection.sppUuid);
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create shouldUseSecure");
                } else {
                    tmp = connection.device.createInsecureRfcommSocketToServiceRecord(connection.sppUuid);
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create createInsecureRfcommSocketToServiceRecord");
                }
            } else {
                // these devices need the hidden createInsecureRfcommSocket(int) on channel 6
                try {
                    Method mMethod = connection.device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    // Any reflective failure below is logged and leaves tmp null.
                    tmp = (BluetoothSocket) mMethod.invoke(connection.device, 6);
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "getMethod() createInsecureRfcommSocket ok");
                } catch (SecurityException e) {
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create SecurityException");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create NoSuchMethodException");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create IllegalArgumentException");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create IllegalAccessException");
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "create InvocationTargetException");
                }
            }
            // Logged even when a reflective catch left tmp null, so this line does not prove that
            // a socket exists.
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "create() ok");
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "create() failed" + e);
        }
        // Runs after creation, so even a failed creation drops the old socket and streams.
        connection.close();
        connection.socket = tmp;
    }

    /**
     * Returns true only when a socket was created and its connect succeeded. With a null socket it
     * returns false and sends no handler message. An IOException from fetching the streams
     * propagates.
     */
    public final Boolean connect() throws IOException {
        // Two tasks that share one connection cannot run connect() at the same time.
        synchronized (connection) {
            if (connection.socket != null) {
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "open blue ok1");
                try {
                    connection.socket.connect();
                } catch (Exception e) {
                    // 113: connection failed
                    connection.handler.obtainMessage(113, connection.device.getName()).sendToTarget();
                    e.printStackTrace();
                    DeviceLogger.log("SENTER.NFC_CARD_LOG", "socket connect err: " + e.getMessage());
                    // close() also nulls connection.socket, so a later connect() on this task
                    // returns false.
                    connection.close();
                    return false;
                }
                // The streams are taken only after a successful connect. write() and
                // BluetoothReadTask depend on them being set.
                connection.inputStream = connection.socket.getInputStream();
                connection.outputStream = connection.socket.getOutputStream();

                // 112: connected
                connection.handler.obtainMessage(112, connection.device.getName()).sendToTarget();
                DeviceLogger.log("SENTER.NFC_CARD_LOG", "open blue ok");
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object call() throws IOException {
        return connect();
    }
}
