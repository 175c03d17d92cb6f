/*
 * Stand-in: the Bluetooth SIM reader with its SIM. A Robolectric shadow of BluetoothSocket links
 * the socket to the reader attached at the device's address: each framed command written to the
 * socket is answered, framed, on the socket's input. No reader at the address: connect fails.
 * (Robolectric's own socket shadow uses pipes that break once a reading thread has ended.)
 */
package com.selriren.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BluetoothSocket.class)
public class BluetoothReader {
    /** The SIM in the reader at each address. */
    public static final Map<String, Card> readers = new ConcurrentHashMap<>();

    @RealObject private BluetoothSocket socket;
    private Card card;
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private ByteArrayInputStream pending = new ByteArrayInputStream(new byte[0]);
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    protected void connect() throws IOException {
        card = readers.get(socket.getRemoteDevice().getAddress());
        if (card == null) throw new IOException("no reader answers");
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    if (pending.available() == 0) pending = new ByteArrayInputStream(answers.take());
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return pending.read(buffer, offset, length);
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] data, int offset, int length) {
                written.write(data, offset, length);
                byte[] frame = written.toByteArray();
                int total = frame.length < 2 ? Integer.MAX_VALUE : (frame[0] & 0xFF | (frame[1] & 0xFF) << 8);
                if (frame.length >= total) {
                    written.reset();
                    written.write(frame, total, frame.length - total);
                    answers.add(card.answerFrame(Arrays.copyOf(frame, total)));
                }
            }
        };
    }

    @Implementation
    protected void close() {
        card = null;
    }
}
