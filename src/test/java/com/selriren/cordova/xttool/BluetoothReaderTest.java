/*
 * Robolectric tests that drive PXTTool actions through Phone, with the BluetoothReader shadow
 * linking the address to a SIM Card. They read the ICCID by block and by the whole-file command,
 * check the exact bytes that the write leaves in the IMSI and MSISDN files, and check the error
 * results for a refused write, an unknown address and a missing ICCID file.
 */
package com.selriren.cordova.xttool;

import static org.junit.Assert.assertEquals;

import cn.com.ralvivan.sdkdefault.helper.CardConstants;
import cn.com.ralvivan.sdkdefault.transport.BluetoothConnection;

import com.selriren.stubs.BluetoothReader;
import com.selriren.stubs.Card;
import com.selriren.stubs.Phone;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReader.class)
public class BluetoothReaderTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private final Card sim = Card.sim("89860012345678901234");
    private Phone phone;

    @Before
    public void attachReader() throws Exception {
        // The readers map is static, so it is cleared before each test to keep earlier tests' SIMs
        // out.
        BluetoothReader.readers.clear();
        BluetoothReader.readers.put(ADDRESS, sim);
        phone = new Phone(0);
    }

    @Test
    public void readsTheSimsIccid() throws Exception {
        phone.call("blureadSim", "{\"address\":\"" + ADDRESS + "\"}");
        assertEquals("89860012345678901234", phone.results.get(0).getStrMessage());
    }

    @Test
    public void readsTheIccidWithTheReadersWholeFileCommandToo() throws Exception {
        // compact is static, and the finally block restores it so that the other tests read block
        // by block.
        CardConstants.compact = true;
        try {
            phone.call("blureadSim", "{\"address\":\"" + ADDRESS + "\"}");
        } finally {
            CardConstants.compact = false;
        }
        assertEquals("89860012345678901234", phone.results.get(0).getStrMessage());
    }

    @Test
    public void writesImsiAndNumberToABlankSim() throws Exception {
        phone.call("bluWriteCard", "{\"phoneNum\":\"13800138000\",\"imsi\":\"460001234567890\",\"address\":\"" + ADDRESS + "\"}");
        assertEquals("写卡成功", phone.results.get(0).getStrMessage());
        // The 15-digit IMSI gains the prefix 9, packs into eight swapped bytes and gets the count
        // 08 in front.
        assertEquals("084906002143658709", BluetoothConnection.bytesToHex(sim.files.get(Card.IMSI)));
        // 07 counts the six number bytes plus one, the odd digit is padded with F, and FF fills
        // the record out to 14 bytes.
        assertEquals("07813108108300F0FFFFFFFFFFFF", BluetoothConnection.bytesToHex(sim.files.get(Card.MSISDN)));
    }

    @Test
    public void writeTheCardRefusesFails() throws Exception {
        // The 17-digit IMSI produces a write that the card refuses, and the action must end in
        // ERROR with 写卡失败.
        phone.call("bluWriteCard", "{\"phoneNum\":\"13800138000\",\"imsi\":\"46000123456789012\",\"address\":\"" + ADDRESS + "\"}");
        PluginResult result = phone.results.get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("写卡失败", result.getStrMessage());
    }

    @Test
    public void readerThatDoesNotConnectOrSimWithoutIccidAnswersAnError() throws Exception {
        // No reader is mapped to this address, so the connection fails for both actions.
        phone.call("blureadSim", "{\"address\":\"11:22:33:44:55:66\"}");
        phone.call("bluWriteCard", "{\"phoneNum\":\"13800138000\",\"imsi\":\"460001234567890\",\"address\":\"11:22:33:44:55:66\"}");
        // Removing the ICCID file makes the reader at the valid address fail too, which gives the
        // third error.
        sim.files.remove(Card.ICCID);
        phone.call("blureadSim", "{\"address\":\"" + ADDRESS + "\"}");
        assertEquals(3, phone.results.size());
        for (PluginResult result : phone.results) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        }
        assertEquals("读卡失败", phone.results.get(0).getStrMessage());
        assertEquals("写卡失败", phone.results.get(1).getStrMessage());
        assertEquals("读卡失败", phone.results.get(2).getStrMessage());
    }
}
