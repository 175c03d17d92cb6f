/*
 * Robolectric tests of UsbCardReader with the UsbReader shadow attached to a card loaded from
 * card1.properties. They check the size and content of a long reply, the state change after a bad
 * header, and that the reader keeps working after the reset sequence.
 */
package cn.com.ralvivan.sdkdefault.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;

import com.selriren.stubs.Card;
import com.selriren.stubs.UsbReader;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReader.class)
public class UsbCardReaderTest {
    /**
     * 0xFA asks for 250 bytes, the same as blockSize.
     */
    private static final byte[] READ_TEXT = CardConstants.wrap(new byte[] {(byte) 0xFF, (byte) 0xB0, 0x01, 0x01, (byte) 0xFA});
    private Card card;
    private UsbCardReader reader;

    @Before
    public void plugReader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        card = Card.idCard(Card.input("stubs/data/card1.properties"));
        reader = new UsbCardReader((UsbManager) context.getSystemService(Context.USB_SERVICE), UsbReader.attach(context, card, "RDR-9"));
        reader.open();
    }

    @Test
    public void replyOverSeveralPacketsComesBackJoined() {
        byte[] answer = reader.transceive(READ_TEXT);
        // The 256 bytes are 2 header bytes, 250 data bytes, the 2-byte status word and 2 trailing
        // bytes, which is why the header says 254 while the array is longer.
        assertEquals(256, answer.length);
        assertEquals(254, BluetoothConnection.bytesToShort(answer));
        // Bytes 2 to 251 must equal the first 250 bytes of the card's TEXT file, which shows that
        // the reply's packets were joined in order.
        assertArrayEquals(Arrays.copyOf(card.files.get(Card.TEXT), 250), Arrays.copyOfRange(answer, 2, 252));
        assertEquals(ConnectionState.OPEN, reader.getState());
        assertEquals("RDR-9", reader.getSerialNumber());
    }

    @Test
    public void errorHeaderClosesTheState() {
        // The frame 02 00 must move the reader to CLOSE.
        reader.transceive(new byte[] {0x02, 0x00});
        assertEquals(ConnectionState.CLOSE, reader.getState());
    }

    @Test
    public void resetCommandAnswersNull() {
        // This byte sequence gets a null answer, and the next read must still return a full
        // 256-byte frame.
        assertNull(reader.transceive(new byte[] {0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69}));
        assertEquals(256, reader.transceive(READ_TEXT).length);
    }
}
