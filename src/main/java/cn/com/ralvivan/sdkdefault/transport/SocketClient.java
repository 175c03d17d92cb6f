/*
 * TCP client that connects with a three-second timeout, then starts a ReceiveThread built with
 * this client. The package-visible streams, receiveBuffer and listener are the state open to that
 * thread and to SendThread. Every send() runs on a new SendThread and waits for it. connect()
 * first tears down any earlier socket, and disconnect() interrupts the reader before it closes the
 * streams and the socket.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.callback.DataListener;
import cn.com.ralvivan.sdkdefault.helper.ThreadExceptionHandler;
import cn.com.ralvivan.sdkdefault.mediator.session.DeviceLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket客户端
 */
public final class SocketClient {
    private Socket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    private ReceiveThread readThread = null;
    byte[] receiveBuffer;
    /**
     * Volatile, so a listener set on one thread is visible to other threads without locking.
     */
    volatile DataListener listener;

    public final void setListener(DataListener listener) {
        this.listener = listener;
    }

    public final boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Returns false when the attempt leaves the socket unconnected or closed, because a connect
     * exception is only logged. An IOException from setTcpNoDelay or the stream getters
     * propagates. Synchronized with disconnect(), so the two never interleave.
     */
    public final synchronized boolean connect(String ip, int port) throws IOException {
        if (socket != null) disconnect();
        // disconnect() leaves socket null, so each connect uses a new Socket.
        if (socket == null) socket = new Socket();
        InetSocketAddress inetSocketAddr = new InetSocketAddress(ip, port);
        socket.setTcpNoDelay(true);
        if (socket != null) {
            try {
                socket.connect(inetSocketAddr, 3000);
            } catch (Exception e) {
                DeviceLogger.log("SENTER.DEVICE_LOG", "连接出现异常：" + e.toString());
                e.printStackTrace();
            }
        } else {
            return false;
        }
        if (socket.isConnected() && !socket.isClosed()) {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } else {
            return false;
        }
        receiveBuffer = new byte[1024];
        ThreadExceptionHandler ueh = new ThreadExceptionHandler();
        // disconnect() nulls readThread, so each successful connect builds and starts a fresh
        // thread.
        if (readThread == null) {
            readThread = new ReceiveThread(this);
        }
        readThread.setName("socketreadThread");
        readThread.setUncaughtExceptionHandler(ueh);
        readThread.start();
        return true;
    }

    boolean sendResult = false;

    /**
     * Each call sends on a new thread and waits for it, so the returned sendResult tells whether
     * this send failed.
     */
    public final boolean send(byte[] data) {
        sendResult = false;
        ThreadExceptionHandler ueh = new ThreadExceptionHandler();
        SendThread sender = new SendThread(this, data);
        sender.setName("sendthread");
        sender.setUncaughtExceptionHandler(ueh);
        sender.start();
        try {
            // The caller waits for the SendThread to end, so the flag read below belongs to this
            // send. If the wait is interrupted, the flag may not yet reflect the send.
            sender.join();
        } catch (InterruptedException e) {
            DeviceLogger.log("SENTER.DEVICE_LOG", "发送被中断");
        }
        return sendResult;
    }

    /** Called by SendThread when a send fails; send() answers true once an error is reported. */
    final void reportError(boolean error) {
        sendResult = error;
    }

    public final synchronized void disconnect() throws IOException {
        if (readThread != null) {
            // interrupt() does not wake a thread blocked in a socket read. Closing the stream
            // below makes such a read fail.
            readThread.interrupt();
            readThread = null;
        }
        if (socket != null) {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            socket.close();
            socket = null;
        }
    }
}
