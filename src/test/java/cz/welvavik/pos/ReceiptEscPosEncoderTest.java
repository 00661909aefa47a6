package cz.welvavik.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ReceiptEscPosEncoderTest {
    static JSONObject receipt(String fiscalStatus, JSONObject... rows) throws JSONException {
        return new JSONObject().put("format", "welvavik.receipt.v1").put("currency", "CZK")
                .put("fiscalStatus", fiscalStatus).put("language", "cs")
                .put("documentId", "3f1c2a9e-5b7d-4c1e-9a2b-0c4d5e6f7a8b").put("rows", new JSONArray(rows));
    }

    static JSONObject row(String text, String right, String style) throws JSONException {
        return new JSONObject().put("text", text).put("right", right).put("style", style);
    }

    static String text(JSONObject receipt) throws JSONException {
        return new String(ReceiptEscPosEncoder.encode(receipt.toString(), 32, true), Charset.forName("IBM852"));
    }

    static String error(JSONObject receipt, int width, int extraFeedMm) {
        try {
            ReceiptEscPosEncoder.encode(receipt.toString(), width, true, extraFeedMm, null);
        } catch (JSONException error) {
            return error.getMessage();
        }
        throw new AssertionError("accepted");
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void shadowReceiptsGetTheWarningRowOnce() throws Exception {
        assertEquals(1, count(text(receipt("shadow", row("Káva", "45,00", "normal"))), "EET NEODESLÁNO"));
        assertEquals(1, count(text(receipt("shadow", row("EET NEODESLÁNO", null, "strong"))), "EET NEODESLÁNO"));
        assertEquals(1, count(text(receipt("shadow", row("PILOT · EET NEODESLÁNO", null, "strong"))), "EET NEODESLÁNO"));
        assertEquals(2, count(text(receipt("shadow", row("EET NEODESLÁNO", null, "normal"))), "EET NEODESLÁNO"));
        assertEquals(0, count(text(receipt("acknowledged", row("Káva", "45,00", "normal"))), "EET NEODESLÁNO"));
    }

    @Test
    public void rowsWrapAtWordsAndAmountsAlignRight() throws Exception {
        String printed = text(receipt("acknowledged",
                row("Chléb", "25,00", "normal"),
                row("Rohlík tmavý celozrnný se semínky a solí", "1 234,00", "normal"),
                row("Nejdelšíslovobezmezerkterésenevejdenařádek", null, "normal"),
                row("-".repeat(50), null, "normal")));
        assertTrue(printed.contains("Chléb" + " ".repeat(22) + "25,00\n"));
        assertTrue(printed.contains("Rohlík tmavý celozrnný se\nsemínky a solí\n" + " ".repeat(24) + "1 234,00\n"));
        assertTrue(printed.contains("Nejdelšíslovobezmezerkteréseneve\njdenařádek\n"));
        assertTrue(printed.contains("\u0000" + "-".repeat(32) + "\n"));
    }

    @Test
    public void rasterImagesAreChecked() throws Exception {
        JSONObject logo = new JSONObject().put("width", 16).put("height", 2).put("data", "/////w==");
        String printed = text(receipt("acknowledged", row("Káva", null, "normal")).put("logo", logo));
        assertTrue(printed.contains("\u001dv0\u0000\u0002\u0000\u0002\u0000"));
        JSONObject tallQr = new JSONObject().put("width", 8).put("height", 256).put("data", "A".repeat(340) + "AA==");
        assertTrue(text(receipt("acknowledged", row("Káva", null, "normal")).put("paymentQr", tallQr))
                .contains("\u001dv0\u0000\u0001\u0000\u0000\u0001" + "\u0000".repeat(256)));
        assertEquals("Invalid receipt logo dimensions.",
                error(receipt("acknowledged", row("Káva", null, "normal")).put("logo", logo.put("width", 12)), 32, 5));
        assertEquals("Invalid receipt QR code length.", error(receipt("acknowledged", row("Káva", null, "normal"))
                .put("paymentQr", logo.put("width", 16).put("data", "//")), 32, 5));
        assertEquals("Invalid receipt QR code data.", error(receipt("acknowledged", row("Káva", null, "normal"))
                .put("paymentQr", logo.put("data", "!!!!!!!!")), 32, 5));
    }

    @Test
    public void widthMarginFormatAndTextAreChecked() throws Exception {
        JSONObject good = receipt("acknowledged", row("Káva", "45,00", "normal"));
        assertEquals("Unsupported paper width.", error(good, 40, 5));
        assertEquals("Invalid receipt end margin.", error(good, 42, 3));
        assertEquals("Unsupported receipt format or fiscal mode. Update Welvavik.",
                error(receipt("acknowledged", row("Káva", null, "normal")).put("currency", "EUR"), 32, 5));
        assertEquals("Receipt text contains invalid control characters.",
                error(receipt("acknowledged", row("Káva\n\u001d", null, "normal")), 32, 5));
        assertEquals("Invalid receipt style.", error(receipt("acknowledged", row("Káva", null, "bold")), 32, 5));
        byte[] bytes = ReceiptEscPosEncoder.encode(good.toString(), 42, false, 10, null);
        assertArrayEquals(new byte[]{'\n', '\n', '\n', '\n', '\n', '\n', '\n', 0x1d, 0x50, 0, (byte) 203, 0x1b, 0x4a, 80,
                0x1d, 0x50, 0, 0}, Arrays.copyOfRange(bytes, bytes.length - 18, bytes.length));
        try {
            ReceiptEscPosEncoder.encode(good.put("rows", new JSONArray()).toString());
            fail();
        } catch (JSONException expected) {
            assertEquals("Invalid receipt length.", expected.getMessage());
        }
    }
}
