/*
 * Stand-in: the card server, on 127.0.0.1. It takes the client's public key, drives the ID card
 * through the phone with real commands (select and read the text file and the photo file),
 * decodes the text file's fields and sends back the identity (JSON, IdentityCard's field names)
 * and the photo. Frames: 4 command bytes, 4 length bytes (little-endian), the body.
 */
package com.selriren.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class CardServer implements Closeable {
    static final int KEY = 2, CARD_COMMAND = 3, IDENTITY = 5, PHOTO = 6;
    static final int BLOCK = 250;

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /** Connections taken so far. */
    public final AtomicInteger connections = new AtomicInteger();

    public CardServer() throws IOException {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.incrementAndGet();
                    Thread session = new Thread(() -> serve(socket), "card-server-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "card-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] key = read(in, KEY);
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            byte[] text = readFile(in, out, Card.TEXT, 256);
            byte[] photo = readFile(in, out, Card.PHOTO, 1024);
            if (text == null || photo == null) return;
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(frame(IDENTITY, identity(text).toString().getBytes(StandardCharsets.UTF_8)));
            both.write(frame(PHOTO, photo));
            out.write(both.toByteArray());
            out.flush();
            in.read();
        } catch (Exception e) {
            // The phone went away or sent something else: the session ends.
        }
    }

    /** Selects the file and reads it in blocks; null when the card refuses. */
    private byte[] readFile(DataInputStream in, OutputStream out, int id, int length) throws IOException {
        if (!ok(command(in, out, new byte[] {0, (byte) 0xA4, 0, 0, 2, (byte) (id >> 8), (byte) id}))) return null;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (file.size() < length) {
            int offset = file.size(), count = Math.min(BLOCK, length - offset);
            byte[] answer = command(in, out, new byte[] {0, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) count});
            if (!ok(answer) || answer.length == 2) return null;
            file.write(answer, 0, answer.length - 2);
        }
        return file.toByteArray();
    }

    private static byte[] command(DataInputStream in, OutputStream out, byte[] apdu) throws IOException {
        out.write(frame(CARD_COMMAND, apdu));
        out.flush();
        return read(in, CARD_COMMAND);
    }

    private static boolean ok(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private static JSONObject identity(byte[] text) throws Exception {
        String fields = new String(text, StandardCharsets.UTF_16LE);
        String[] values = new String[Card.FIELDS.length];
        for (int i = 0, at = 0; i < values.length; at += Card.WIDTHS[i++]) {
            values[i] = fields.substring(at, at + Card.WIDTHS[i]).trim();
        }
        return new JSONObject()
                .put("name", values[0])
                .put("sex", Card.SEX[Integer.parseInt(values[1])])
                .put("ehtnic", Card.ETHNIC[Integer.parseInt(values[2])])
                .put("birthday", values[3])
                .put("address", values[4])
                .put("number", values[5])
                .put("signedBy", values[6])
                .put("startDate", values[7])
                .put("endDate", values[8])
                .put("originalBytes", Base64.getEncoder().encodeToString(text));
    }

    static byte[] frame(int command, byte[] body) {
        byte[] frame = Arrays.copyOf(new byte[] {(byte) command, 0, 0, 0x10, (byte) body.length, (byte) (body.length >> 8)}, 8 + body.length);
        System.arraycopy(body, 0, frame, 8, body.length);
        return frame;
    }

    /** Reads one frame of the given command and gives its body. */
    static byte[] read(DataInputStream in, int command) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        if (head[0] != command) throw new IOException("unexpected frame " + head[0]);
        byte[] body = new byte[(head[4] & 0xFF) | (head[5] & 0xFF) << 8 | (head[6] & 0xFF) << 16 | (head[7] & 0xFF) << 24];
        in.readFully(body);
        return body;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
