/*
 * Reads once from the connection's input stream into the caller's buffer and returns the byte
 * count as the task result, or -1 when the connection has no socket.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.IOException;
import java.util.concurrent.Callable;

final class BluetoothReadTask implements Callable {
    private final byte[] buffer;
    private BluetoothConnection connection;

    BluetoothReadTask(BluetoothConnection connection, byte[] buffer) {
        this.connection = connection;
        this.buffer = buffer;
    }

    @Override
    public final Object call() throws IOException {
        if (connection.socket !=null) {
            return connection.inputStream.read(buffer, 0, buffer.length);
             }
        else {
            DeviceLogger.log("SENTER.NFC_CARD_LOG", "blue read error -1");
            return -1;
        }
    }
}
