/*
 * Holds one validated printer setting: transport, Bluetooth address, characters per line, whether
 * to cut, and extra end feed. The constructor rejects any combination outside the fixed choices,
 * so every instance is already usable by the receipt encoder, whether it comes from usb(), from
 * read() on stored JSON or from a direct call. json() writes the same five keys that read()
 * expects, so a profile survives a round trip. equals and hashCode compare all five fields.
 */
package cz.welvavik.pos;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class PrinterProfile {
    /**
     * These are the only end-margin values accepted, here and again by ReceiptEscPosEncoder. The
     * largest, 20 mm, becomes 160 feed dots, which still fits in one command byte.
     */
    static final List<Integer> EXTRA_FEED_OPTIONS_MM =
            Collections.unmodifiableList(Arrays.asList(0, 1, 2, 5, 6, 7, 10, 15, 20));
    static final int DEFAULT_EXTRA_FEED_MM = 5;
    private final String transport;
    private final String address;
    private final int columns;
    private final boolean autoCut;
    private final int extraFeedMm;
    /**
     * A null transport throws NullPointerException at the first check rather than
     * IllegalArgumentException.
     */
    PrinterProfile(String transport, String address, int columns, boolean autoCut,
                   int extraFeedMm) {
        if (!transport.equals("usb") && !transport.equals("bluetooth")) {
            throw new IllegalArgumentException("Choose USB or Bluetooth Classic.");
        }
        // 32 and 42 are characters per line; the messages pair them with 58 mm and 80 mm paper.
        if (columns != 32 && columns != 42) {
            throw new IllegalArgumentException("Choose 58 mm or 80 mm paper.");
        }
        // Bluetooth needs six colon-separated two-digit hex pairs, in upper or lower case. A null
        // address also fails.
        if ("bluetooth".equals(transport) &&
                (address == null ||
                 !address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"))) {
            throw new IllegalArgumentException("Choose a paired Bluetooth printer.");
        }
        // A USB profile must carry exactly the empty address, so null is rejected here as well.
        if ("usb".equals(transport) && !"".equals(address)) {
            throw new IllegalArgumentException("Invalid USB profile.");
        }
        if (!EXTRA_FEED_OPTIONS_MM.contains(extraFeedMm)) {
            throw new IllegalArgumentException("Invalid receipt end margin.");
        }
        this.transport = transport;
        this.address = address;
        this.columns = columns;
        this.autoCut = autoCut;
        this.extraFeedMm = extraFeedMm;
    }

    public String transport() {
        return transport;
    }

    public String address() {
        return address;
    }

    public int columns() {
        return columns;
    }

    public boolean autoCut() {
        return autoCut;
    }

    public int extraFeedMm() {
        return extraFeedMm;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof PrinterProfile) {
            PrinterProfile other = (PrinterProfile) o;
            return autoCut == other.autoCut && columns == other.columns && extraFeedMm == other.extraFeedMm
                    && Objects.equals(transport, other.transport) && Objects.equals(address, other.address);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return RecordSupport.hash(autoCut, columns, extraFeedMm, transport, address);
    }

    @Override
    public final String toString() {
        return RecordSupport.describe(new Object[]{transport, address, columns, autoCut, extraFeedMm},
                PrinterProfile.class, "transport;address;columns;autoCut;extraFeedMm");
    }

    static PrinterProfile usb() {
        return new PrinterProfile("usb", "", 42, true, DEFAULT_EXTRA_FEED_MM);
    }

    /**
     * A missing extraFeedMm falls back to 5 mm, but the other four keys are required and a missing
     * one throws JSONException. Values outside the allowed choices throw IllegalArgumentException
     * from the constructor instead.
     */
    static PrinterProfile read(String value) throws JSONException {
        JSONObject json = new JSONObject(value);
        int extraFeedMm = json.has("extraFeedMm") ? json.getInt("extraFeedMm") :
                DEFAULT_EXTRA_FEED_MM;
        return new PrinterProfile(json.getString("transport"), json.getString("address"), json.getInt("columns"),
                json.getBoolean("autoCut"), extraFeedMm);
    }

    String json() throws JSONException {
        return new JSONObject()
                .put("transport", transport)
                .put("address", address)
                .put("columns", columns)
                .put("autoCut", autoCut)
                .put("extraFeedMm", extraFeedMm)
                .toString();
    }
}
