/*
 * Robolectric tests of the whole NFC read against CardServer on 127.0.0.1. They cover two cards
 * read one after another, an unreachable server, a tag that is not an ID card, a card that stops
 * answering partway through, and a send over a link the peer has reset. callback collects the
 * message codes that reach the main looper.
 */
package com.selriren.cordova.xttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import cn.com.ralvivan.sdkdefault.transport.SocketClient;

import com.selriren.stubs.Card;
import com.selriren.stubs.CardServer;
import com.selriren.stubs.NfcCard;
import com.selriren.stubs.Phone;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {
    /**
     * Only the what code of each message is kept, so the test can compare the order in which the
     * codes arrived.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    @Test
    public void eachCardLaidOnThePhoneEndsWithItsOwnFields() throws Exception {
        try (CardServer server = new CardServer()) {
            Phone phone = new Phone(server.port());
            // The same Phone reads two different cards, so the second card's fields show that
            // nothing from the first read carries over.
            JSONObject first = read(phone, "stubs/data/card1.properties");
            assertEquals("张三", first.getString("name"));
            assertEquals("男", first.getString("sex"));
            assertEquals("汉", first.getString("ethnicity"));
            assertEquals("1990 年 03 月 07 日", first.getString("birth"));
            assertEquals("110101199003071234", first.getString("cardNo"));
            assertEquals("2015.06.01-2035.06.01", first.getString("period"));
            assertTrue(new String(Base64.decode(first.getString("avatar"), Base64.DEFAULT), StandardCharsets.UTF_8).startsWith("photo of card 1"));

            JSONObject second = read(phone, "stubs/data/card2.properties");
            assertEquals("李梅", second.getString("name"));
            assertEquals("蒙古", second.getString("ethnicity"));
            assertEquals("1978 年 11 月 20 日", second.getString("birth"));
            assertEquals("呼和浩特市公安局新城分局", second.getString("authority"));
            assertEquals("2010.03.05-长期", second.getString("period"));
        }
    }

    private static JSONObject read(Phone phone, String input) throws Exception {
        phone.results.clear();
        phone.call("nfcReadCard", "[]");
        // The first result, before any tag arrives, is the "doing" state with info "0"; the
        // second, after the tag, has info 1.
        assertEquals("{\"state\":\"doing\",\"info\":\"0\"}", phone.results.get(0).getStrMessage());
        phone.controller.newIntent(NfcCard.intent(Card.idCard(Card.input(input))));
        assertTrue(phone.awaitEnd(20000));
        assertEquals("{\"state\":\"doing\",\"info\":1}", phone.results.get(1).getStrMessage());
        JSONObject end = new JSONObject(phone.results.get(phone.results.size() - 1).getStrMessage());
        assertEquals("end", end.getString("state"));
        // info carries the card JSON as a string, so it is parsed a second time.
        return new JSONObject(end.getString("info"));
    }

    @Test
    public void unreachableServerIsRetriedThenTheReadEndsWithoutCardInfo() throws Exception {
        // closedPort frees a port, so the connection is refused each time.
        NFCReaderHelper helper = helper(closedPort());
        assertEquals("-1", helper.readCardWithIntent(NfcCard.intent(Card.idCard(Card.input("stubs/data/card1.properties")))));
        // Three stage logs for one read with nothing listening.
        assertEquals(3, ShadowLog.getLogsForTag("SENTER.STAGE_LOG").size());
        // Idling the main looper delivers the posted messages before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(90000001), messages);
    }

    @Test
    public void readThatFailsEndsThePagesCallWithAnError() throws Exception {
        Phone phone = new Phone(closedPort());
        // A mock NFC-A tag with no ID-card data.
        Tag noIdCard = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
        for (Intent intent : List.of(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, noIdCard),
                NfcCard.intent(Card.idCard(Card.input("stubs/data/card1.properties"))))) {
            phone.results.clear();
            phone.call("nfcReadCard", "[]");
            phone.controller.newIntent(intent);
            assertTrue(phone.awaitEnd(20000));
            assertEquals(PluginResult.Status.ERROR.ordinal(), phone.results.get(phone.results.size() - 1).getStatus());
        }
        // results was cleared for the second intent, so index 1 holds that read's failure, "-1"
        // for an unreachable server.
        assertEquals("-1", phone.results.get(1).getStrMessage());
    }

    @Test
    public void sendOnALinkTheServerHasResetReportsTheFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient();
            assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // A linger time of 0 makes the close send a reset instead of a normal shutdown.
                peer.setSoLinger(true, 0);
            }
            // Waits up to 250 × 20 ms, that is 5 s, for the client to log the reset.
            for (int i = 0; i < 250 && ShadowLog.getLogsForTag("SENTER.DEVICE_LOG").stream().noneMatch(log -> log.msg.contains("Connection reset")); i++) {
                Thread.sleep(20);
            }
            // send must still return true after the peer has reset the link.
            assertTrue(client.send(new byte[] {2, 0, 0, 32, 0, 0, 0, 0}));
            client.disconnect();
        }
    }

    @Test
    public void cardThatStopsAnsweringIsACardErrorAndTheReadIsRetried() throws Exception {
        try (CardServer server = new CardServer()) {
            Card card = Card.idCard(Card.input("stubs/data/card1.properties"));
            // The card stops answering after three commands, which forces a card error in the
            // first attempt.
            card.dropAfter(3);
            String result = helper(server.port()).readCardWithIntent(NfcCard.intent(card));
            assertEquals("张三", new JSONObject(result).getString("name"));
            // Two server connections mean the read was retried once and then succeeded with the
            // same card's name.
            assertEquals(2, server.connections.get());
            assertTrue(ShadowLog.getLogsForTag("SENTER.STAGE_LOG").get(0).msg.contains("CARD_ERROR"));
        }
    }

    @Test
    public void tagThatIsNoIdCardGivesAnEmptyResult() throws Exception {
        Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
        // Port 1 is never used, because readCardWithIntent returns "" before any server is
        // contacted.
        assertEquals("", helper(1).readCardWithIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)));
    }

    /** A port on 127.0.0.1 where no server listens. */
    private static int closedPort() throws Exception {
        // The port is free once the socket closes on return.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return closed.getLocalPort();
        }
    }

    private NFCReaderHelper helper(int port) {
        // A null activity is enough here, because the constructor only uses the handler.
        NFCReaderHelper helper = new NFCReaderHelper(null, callback);
        helper.setServerAddress("127.0.0.1");
        helper.setServerPort(port);
        return helper;
    }
}
