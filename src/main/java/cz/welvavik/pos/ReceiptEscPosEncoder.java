/*
 * Converts a receipt JSON document into one ESC/POS byte stream. The overloads fill in defaults
 * and all reach the private encode, which validates the document and then fills a fresh instance's
 * buffer in order: reset, optional logo, rows, a warning row when needed, optional QR code, then
 * feed and cut. A null TextBitmap selects text mode, which sends IBM852 characters with printer
 * bold and alignment. Otherwise every line is rendered into a 24-dot band and sent as a bit image.
 * encodeUsb chooses between these modes by testing whether the text can be encoded.
 */
package cz.welvavik.pos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReceiptEscPosEncoder {
    interface TextBitmap {
        byte[] render(String text, int columns, boolean strong, boolean centered);
    }

    /**
     * Dot rows per bitmap band. It matches the 24-dot bit-image columns and the line spacing set
     * in bitmap mode, so bands print without gaps.
     */
    static final int BAND_HEIGHT = 24;
    private static final int FEED_DOTS_PER_INCH = 203;
    private static final int FEED_DOTS_PER_MM = 8;
    private static final int MANUAL_TEAR_FEED_LINES = 7;
    private static final String EPSON_TEXT_CHARSET = "IBM852";
    /**
     * Characters per line, 32 or 42; bitmap mode turns each character into 12 dots.
     */
    private final int width;
    /**
     * Null selects text mode, and every output step branches on it.
     */
    private final TextBitmap textBitmap;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ReceiptEscPosEncoder(int width, TextBitmap textBitmap) {
        this.width = width;
        this.textBitmap = textBitmap;
    }

    /**
     * Defaults to 42 columns, cutting, the default end margin and text mode.
     */
    static byte[] encode(String json) throws JSONException {
        return encode(json, 42, true);
    }

    static byte[] encode(String json, int width, boolean autoCut) throws JSONException {
        return encode(json, width, autoCut, null);
    }

    static byte[] encode(String json, int width, boolean autoCut, TextBitmap textBitmap)
            throws JSONException {
        return encode(json, width, autoCut, PrinterProfile.DEFAULT_EXTRA_FEED_MM, textBitmap);
    }

    static byte[] encode(String json, int width, boolean autoCut, int extraFeedMm,
            TextBitmap textBitmap) throws JSONException {
        return encode(new JSONObject(json), width, autoCut, extraFeedMm, textBitmap);
    }

    /**
     * Text mode is used only when IBM852 can encode the warning and every row's text and right
     * column after the textMode substitutions. A single character without an IBM852 code, such as
     * the Vietnamese Ư, switches the whole receipt to the supplied renderer. If the runtime lacks
     * IBM852, the supplied renderer is always passed on.
     */
    static byte[] encodeUsb(String json, int width, boolean autoCut, int extraFeedMm,
            TextBitmap textBitmap) throws JSONException {
        JSONObject receipt = new JSONObject(json);
        if (!Charset.isSupported(EPSON_TEXT_CHARSET)) {
            return encode(receipt, width, autoCut, extraFeedMm, textBitmap);
        }
        CharsetEncoder encoder = Charset.forName(EPSON_TEXT_CHARSET).newEncoder();
        boolean usesBitmapText = !encoder.canEncode(textMode(warning(receipt)));
        JSONArray rows = receipt.getJSONArray("rows");
        for (int index = 0; index < rows.length() && !usesBitmapText; index++) {
            JSONObject row = rows.getJSONObject(index);
            usesBitmapText = !encoder.canEncode(textMode(row.getString("text")))
                    || !encoder.canEncode(textMode(row.optString("right")));
        }
        return encode(receipt, width, autoCut, extraFeedMm, usesBitmapText ? textBitmap : null);
    }

    private static byte[] encode(JSONObject receipt, int width, boolean autoCut, int extraFeedMm,
            TextBitmap textBitmap) throws JSONException {
        // Width and end margin repeat PrinterProfile's rules but fail with JSONException, like the
        // other receipt errors.
        if (width != 32 && width != 42) {
            throw new JSONException("Unsupported paper width.");
        }
        if (!PrinterProfile.EXTRA_FEED_OPTIONS_MM.contains(extraFeedMm)) {
            throw new JSONException("Invalid receipt end margin.");
        }
        if (!"welvavik.receipt.v1".equals(receipt.optString("format")) ||
                !"CZK".equals(receipt.optString("currency")) ||
                !receipt.optString("fiscalStatus").matches("shadow|pending|acknowledged|action-required|playground")) {
            throw new JSONException("Unsupported receipt format or fiscal mode. Update Welvavik.");
        }
        // documentId must be a hyphenated UUID with a version digit from 1 to 5 and a variant
        // digit of 8, 9, a or b.
        if (!receipt.optString("documentId").matches(
                    "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
            throw new JSONException("The receipt has no valid saved sale reference.");
        }
        JSONArray rows = receipt.getJSONArray("rows");
        // The receipt needs between 1 and 700 rows inclusive.
        if (rows.length() < 1 || rows.length() > 700) {
            throw new JSONException("Invalid receipt length.");
        }
        ReceiptEscPosEncoder encoder = new ReceiptEscPosEncoder(width, textBitmap);
        // ESC @ resets the printer, so earlier settings do not carry into this receipt.
        encoder.command(0x1b, 0x40);
        // Text mode selects a character code table with ESC t. Bitmap mode instead sets ESC 3 line
        // spacing to 24 dots, so each band's trailing newline moves exactly one band height.
        if (textBitmap == null) {
            encoder.command(0x1b, 0x74, 18);
        } else {
            encoder.command(0x1b, 0x33, BAND_HEIGHT);
        }
        if (receipt.has("logo")) encoder.raster(receipt.getJSONObject("logo"), 96, "logo");
        String warning = warning(receipt);
        String legacyWarning = legacyWarning(receipt);
        boolean hasWarning = false;
        // While printing, notes whether a row already is the warning, in the current or
        // legacyWarning wording, shown strong and without a right column.
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            encoder.row(row);
            if ((warning.equals(row.getString("text")) ||
                    legacyWarning.equals(row.getString("text"))) &&
                    "strong".equals(row.optString("style")) &&
                    row.optString("right").isEmpty()) {
                hasWarning = true;
            }
        }
        // Only shadow receipts get the warning appended, and only when no such row was found, so
        // an existing warning row is not repeated.
        if ("shadow".equals(receipt.optString("fiscalStatus")) && !hasWarning) {
            encoder.row(new JSONObject().put("text", warning).put("style", "strong"));
        }
        if (receipt.has("paymentQr")) {
            encoder.raster(receipt.getJSONObject("paymentQr"), 256, "QR code");
        }
        // In bitmap mode, ESC 2 restores default line spacing around the feed. With cutting, ESC d
        // feeds 4 lines. Without cutting, 7 plain newlines leave room to tear by hand, and in
        // bitmap mode they run at the 24-dot spacing.
        if (autoCut) {
            if (textBitmap != null) encoder.command(0x1b, 0x32);
            encoder.command(0x1b, 0x64, 4);
        } else {
            for (int line = 0; line < MANUAL_TEAR_FEED_LINES; line++) {
                encoder.output.write('\n');
            }
            if (textBitmap != null) encoder.command(0x1b, 0x32);
        }
        // GS P sets the vertical motion unit to 1/203 inch, so ESC J feeds in dots. For example, 5
        // mm becomes 5 × 8 = 40 dots.
        if (extraFeedMm > 0) {
            encoder.command(0x1d, 0x50, 0, FEED_DOTS_PER_INCH);
            encoder.command(0x1b, 0x4a, extraFeedMm * FEED_DOTS_PER_MM);
            // Feed in dot units, then restore the printer's default motion units.
            encoder.command(0x1d, 0x50, 0, 0);
        }
        // The cut is the last command, so it comes after every feed.
        if (autoCut) encoder.command(0x1d, 0x56, 0x42, 3);
        return encoder.output.toByteArray();
    }

    /**
     * Unknown or missing languages fall back to English. The same text is both matched in rows and
     * appended.
     */
    private static String warning(JSONObject receipt) {
        switch (receipt.optString("language")) {
            case "vi": return "CHƯA GỬI EET";
            case "cs": return "EET NEODESLÁNO";
            default: return "EET NOT SUBMITTED";
        }
    }

    /**
     * Only matched against existing rows; this class never prints it.
     */
    private static String legacyWarning(JSONObject receipt) {
        switch (receipt.optString("language")) {
            case "vi": return "THỬ NGHIỆM · CHƯA GỬI EET";
            case "cs": return "PILOT · EET NEODESLÁNO";
            default: return "PILOT · EET NOT SUBMITTED";
        }
    }

    /**
     * Validates before writing anything: width 8 to 256 in whole bytes, height 1 to maxHeight, and
     * Base64 text of exactly the padded length for width/8 × height bytes. A 96×10 logo gives 12 ×
     * 10 = 120 bytes and 4 × 40 = 160 characters. ESC a 1 centres the image, and alignment is
     * reset afterwards.
     */
    private void raster(JSONObject image, int maxHeight, String label) throws JSONException {
        int imageWidth = image.getInt("width");
        int height = image.getInt("height");
        if (imageWidth < 8 || imageWidth > 256 || imageWidth % 8 != 0 || height < 1 || height > maxHeight) {
            throw new JSONException("Invalid receipt " + label + " dimensions.");
        }
        int rowBytes = imageWidth / 8;
        int rasterBytes = rowBytes * height;
        int base64Length = 4 * ((rasterBytes + 2) / 3);
        String data = image.getString("data");
        if (data.length() != base64Length) {
            throw new JSONException("Invalid receipt " + label + " length.");
        }
        byte[] raster;
        try {
            raster = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException error) {
            throw new JSONException("Invalid receipt " + label + " data.");
        }
        if (raster.length != rasterBytes) {
            throw new JSONException("Invalid receipt " + label + " size.");
        }
        command(0x1b, 0x61, 1);
        // Text mode sends one GS v 0 raster image. Bitmap mode re-slices it into 24-dot bands so
        // it shares line spacing with the text bands.
        if (textBitmap == null) {
            command(0x1d, 0x76, 0x30, 0, rowBytes, 0, height & 0xff, height >> 8);
            output.write(raster, 0, raster.length);
        } else {
            image(raster, imageWidth, height);
        }
        command(0x1b, 0x61, 0);
    }

    /**
     * Checks and normalises one row, then prints its text and optional right-aligned amount on one
     * or more lines that are at most width characters long.
     */
    private void row(JSONObject row) throws JSONException {
        String text = safe(row.getString("text"));
        String amount = row.has("right") ? safe(row.getString("right")) : "";
        if (textBitmap == null) {
            text = textMode(text);
            amount = textMode(amount);
        }
        String style = row.optString("style", "normal");
        if (!"normal".equals(style) && !"strong".equals(style) && !"title".equals(style)) {
            throw new JSONException("Invalid receipt style.");
        }
        // Over-long divider lines are cut to the paper width.
        if (text.length() > width && amount.isEmpty() && text.matches("-+")) {
            text = text.substring(0, width);
        }
        // ESC a centres only titles, and ESC E makes strong and title rows bold; both are reset
        // after the row.
        if (textBitmap == null) {
            command(0x1b, 0x61, "title".equals(style) ? 1 : 0);
            command(0x1b, 0x45, "normal".equals(style) ? 0 : 1);
        }
        if (amount.length() > width) {
            throw new JSONException("Receipt amount is too long.");
        }
        // Text and amount share one line when at least one space fits between them. At width 32, a
        // 6-character text and a 5-character amount get 21 spaces between them.
        if (!amount.isEmpty() && text.length() + 1 + amount.length() <= width) {
            text(text + spaces(width - text.length() - amount.length()) + amount, style);
        } else {
            // Otherwise the text wraps at the last space at or before width. If there is no space
            // at index 1 or later, it is cut hard at width. The amount then gets its own
            // right-aligned line.
            while (text.length() > width) {
                int split = text.lastIndexOf(' ', width);
                if (split < 1) split = width;
                text(text.substring(0, split), style);
                text = text.substring(split).trim();
            }
            if (!text.isEmpty()) {
                text(text, style);
            }
            if (!amount.isEmpty()) text(spaces(width - amount.length()) + amount, style);
        }
        if (textBitmap == null) {
            command(0x1b, 0x45, 0);
            command(0x1b, 0x61, 0);
        }
    }

    /**
     * Rejects strings over 1000 characters and any control character, including newline and tab,
     * so a row cannot carry printer commands or break the line layout.
     */
    private static String safe(String value) throws JSONException {
        if (value.length() > 1000 || value.matches("(?s).*[\\p{Cc}].*")) {
            throw new JSONException("Receipt text contains invalid control characters.");
        }
        return value;
    }

    /**
     * Maps special spaces, the middle dot, the multiplication sign and dashes to ASCII
     * look-alikes. encodeUsb applies it before its encodability check, so the check sees what text
     * mode will print.
     */
    private static String textMode(String value) {
        return value.replace('\u00a0', ' ')
                .replace('\u202f', ' ')
                .replace('·', '-')
                .replace('×', 'x')
                .replace('—', '-')
                .replace('–', '-');
    }

    private static String spaces(int count) {
        return new String(new char[count]).replace('\0', ' ');
    }

    /**
     * write(int) keeps only the low 8 bits of each value.
     */
    private void command(int... bytes) {
        for (int value : bytes) output.write(value);
    }

    /**
     * Text mode appends a newline and encodes to IBM852. Bitmap mode renders a band at 12 dots per
     * character, which is 384 dots at width 32 or 504 at 42; strong and title rows are bold and
     * titles are centred.
     */
    private void text(String value, String style) throws JSONException {
        if (textBitmap == null) {
            byte[] encoded = (value + '\n').getBytes(Charset.forName(EPSON_TEXT_CHARSET));
            output.write(encoded, 0, encoded.length);
            return;
        }
        int columns = width * 12;
        image(textBitmap.render(value, columns, !"normal".equals(style), "title".equals(style)),
                columns, BAND_HEIGHT);
    }

    /**
     * Re-slices row-major 1-bit data into ESC * mode 33 columns. In each 24-row band, every dot
     * column becomes 3 bytes from top to bottom, with the most significant bit highest. The width
     * is sent low byte first, so 504 gives 0xF8 0x01. Rows past height stay white, and the newline
     * after each band advances by the 24-dot line spacing.
     */
    private void image(byte[] raster, int width, int height) throws JSONException {
        int rowBytes = width / 8;
        if (raster.length != rowBytes * height) {
            throw new JSONException("Invalid receipt bitmap size.");
        }
        for (int band = 0; band < height; band += BAND_HEIGHT) {
            command(0x1b, 0x2a, 33, width & 0xff, width >> 8);
            for (int column = 0; column < width; column++) {
                for (int segment = 0; segment < BAND_HEIGHT; segment += 8) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int row = band + segment + bit;
                        if (row < height &&
                                (raster[row * rowBytes + column / 8] & (0x80 >> (column % 8))) != 0) {
                            value |= 0x80 >> bit;
                        }
                    }
                    output.write(value);
                }
            }
            output.write('\n');
        }
    }
}
