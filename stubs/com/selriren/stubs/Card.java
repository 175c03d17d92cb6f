/*
 * Stand-in: a contact or contactless card (the ID card, the SIM) for the readers' stand-ins.
 * It holds files by id and answers the commands it is sent: SELECT (A4), READ BINARY (B0),
 * UPDATE BINARY (D6), UPDATE RECORD (DC), and the readers' whole-file read (FF B0 id length).
 * It also frames answers as the readers do: two length bytes (little-endian, whole frame) first.
 */
package com.selriren.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Card {
    public static final int TEXT = 0x0101, PHOTO = 0x0102, ICCID = 0x2FE2, IMSI = 0x6F07, MSISDN = 0x6F40;
    /** Sex and ethnic-group codes of the ID card's text file. */
    static final String[] SEX = {"未知", "男", "女"};
    static final String[] ETHNIC = ("-,汉,蒙古,回,藏,维吾尔,苗,彝,壮,布依,朝鲜,满,侗,瑶,白,土家,哈尼,哈萨克,傣,黎,傈僳,佤,畲,高山,拉祜,水,东乡,纳西,景颇,"
            + "柯尔克孜,土,达斡尔,仫佬,羌,布朗,撒拉,毛南,仡佬,锡伯,阿昌,普米,塔吉克,怒,乌孜别克,俄罗斯,鄂温克,德昂,保安,裕固,京,塔塔尔,独龙,鄂伦春,赫哲,门巴,珞巴,基诺").split(",");
    /** Text-file fields: name, width in characters. */
    static final String[] FIELDS = {"name", "sex", "ethnic", "birth", "address", "number", "authority", "start", "end", "reserved"};
    static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};

    public final Map<Integer, byte[]> files = new HashMap<>();
    private int selected;
    private volatile int answersLeft = -1;

    /** The stand-ins' input: a properties file (UTF-8) such as stubs/data/card1.properties. */
    public static Properties input(String path) throws IOException {
        Properties input = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            input.load(reader);
        }
        return input;
    }

    /** An ID card whose text and photo files are built from the input's fields. */
    public static Card idCard(Properties input) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            String value = input.getProperty(FIELDS[i], "");
            if (FIELDS[i].equals("sex")) value = String.valueOf(Arrays.asList(SEX).indexOf(value));
            if (FIELDS[i].equals("ethnic")) value = String.format("%02d", Arrays.asList(ETHNIC).indexOf(value));
            text.append(String.format("%-" + WIDTHS[i] + "s", value));
        }
        Card card = new Card();
        card.files.put(TEXT, text.toString().getBytes(StandardCharsets.UTF_16LE));
        card.files.put(PHOTO, Arrays.copyOf(input.getProperty("photo", "").getBytes(StandardCharsets.UTF_8), 1024));
        return card;
    }

    /** A SIM with the given ICCID (20 digits, nibble-swapped) and blank IMSI and MSISDN files. */
    public static Card sim(String iccid) {
        Card card = new Card();
        byte[] id = new byte[10];
        for (int i = 0; i < 20; i++) {
            int digit = i < iccid.length() ? Character.digit(iccid.charAt(i), 10) : 0xF;
            id[i / 2] |= (byte) (i % 2 == 0 ? digit : digit << 4);
        }
        card.files.put(ICCID, id);
        card.files.put(IMSI, filled(9));
        card.files.put(MSISDN, filled(14));
        return card;
    }

    private static byte[] filled(int length) {
        byte[] file = new byte[length];
        Arrays.fill(file, (byte) 0xFF);
        return file;
    }

    /** After this many more answers the card stops answering once (null), then answers again. */
    public void dropAfter(int answers) {
        answersLeft = answers;
    }

    /** The card's answer to one command, status word last; null when it does not answer. */
    public synchronized byte[] answer(byte[] apdu) {
        if (answersLeft >= 0 && answersLeft-- == 0) return null;
        if (apdu.length < 5) return sw(0x6700);
        int p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, length = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        switch (apdu[1] & 0xFF) {
            case 0xA4: {
                int id = data.length == 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
                if (!files.containsKey(id)) return sw(0x6A82);
                selected = id;
                return sw(0x9000);
            }
            case 0xB0: {
                if (apdu[0] == (byte) 0xFF) {
                    byte[] file = files.get(p1p2);
                    return file == null ? sw(0x6A82) : withSw(Arrays.copyOf(file, Math.min(length, file.length)));
                }
                byte[] file = files.get(selected);
                if (file == null) return sw(0x6986);
                if (p1p2 > file.length) return sw(0x6B00);
                return withSw(Arrays.copyOfRange(file, p1p2, Math.min(file.length, p1p2 + length)));
            }
            case 0xD6:
            case 0xDC: {
                byte[] file = files.get(selected);
                int offset = (apdu[1] & 0xFF) == 0xD6 ? p1p2 : ((apdu[2] & 0xFF) - 1) * data.length;
                if (file == null) return sw(0x6986);
                if (data.length != length || offset < 0 || offset + data.length > file.length) return sw(0x6700);
                System.arraycopy(data, 0, file, offset, data.length);
                return sw(0x9000);
            }
            default:
                return sw(0x6D00);
        }
    }

    /** A reader's answer to one framed command: the card's answer framed, or reader error F0. */
    public byte[] answerFrame(byte[] frame) {
        int length = frame.length < 2 ? 0 : (frame[0] & 0xFF | (frame[1] & 0xFF) << 8);
        byte[] answer = length < 7 || length > frame.length ? null : answer(Arrays.copyOfRange(frame, 2, length));
        if (answer == null) return new byte[] {3, 0, (byte) 0xF0};
        byte[] framed = new byte[answer.length + 2];
        framed[0] = (byte) framed.length;
        framed[1] = (byte) (framed.length >> 8);
        System.arraycopy(answer, 0, framed, 2, answer.length);
        return framed;
    }

    private static byte[] withSw(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
