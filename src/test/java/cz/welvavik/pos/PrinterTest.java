/*
 * Robolectric tests that drive PrinterManager end to end over USB and Bluetooth and check the
 * exact bytes each printer receives. Two shadows stand in for the hardware: one keeps every byte
 * of each USB bulk transfer, and the other captures the PendingIntent that would carry the user's
 * answer to the USB access prompt. start() enables Bluetooth, grants the Nearby devices permission
 * and clears both static captures, so every test begins from the same state. The helpers drive the
 * setup dialogs by item index and wait for the asynchronous print callbacks. The tests cover
 * per-user saved settings, Bluetooth bitmap output, USB text mode against bitmap fallback, and the
 * failure messages.
 */
package cz.welvavik.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Native graphics mode makes canvas drawing produce real pixels, which the dark-dot count in the
 * USB bitmap test depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrinterTest.UsbPrinterInput.class, PrinterTest.UsbPermissionPrompt.class})
public class PrinterTest {
    /** The printer's side of the USB cable: keeps every byte of each bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterInput extends ShadowUsbDeviceConnection {
        /**
         * Static, because Robolectric creates the shadow instances itself, so start() must reset
         * this buffer or bytes would carry over from earlier tests.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            received.write(buffer, offset, length);
            // Returning the full length reports every byte as written, so the printer code sees a
            // complete transfer and never retries.
            return length;
        }
    }

    /** Android's USB access prompt: keeps the PendingIntent that the app hands it for the answer. */
    @Implements(UsbManager.class)
    public static class UsbPermissionPrompt extends ShadowUsbManager {
        /**
         * start() replaces this future for each test; a future already completed by an earlier
         * test would otherwise hand over a stale PendingIntent at once.
         */
        static CompletableFuture<PendingIntent> answer = new CompletableFuture<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // No prompt is shown; the test decides the answer and sends it through the captured
            // PendingIntent itself.
            answer.complete(pendingIntent);
        }
    }

    // The label in the setup list ends with the last two bytes of this address, as in "TM-P20
    // (BB:CC)".
    static final String BLUETOOTH_ADDRESS = "00:11:22:AA:BB:CC";
    Activity activity;
    String setupOutcome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        UsbPrinterInput.received.reset();
        UsbPermissionPrompt.answer = new CompletableFuture<>();
    }

    // Builds a minimal receipt JSON. documentId must stay a valid UUID, because
    // printFailuresReportTheirMessage breaks it by replacing its first four characters.
    static String receipt(String text) {
        return "{\"format\":\"welvavik.receipt.v1\",\"currency\":\"CZK\",\"fiscalStatus\":\"acknowledged\","
                + "\"documentId\":\"3f1c2a9e-5b7d-4c1e-9a2b-0c4d5e6f7a8b\",\"rows\":[{\"text\":\"" + text
                + "\",\"right\":\"25,00 Kč\"}]}";
    }

    // Models a USB printer-class interface with one bulk endpoint whose address 0x01 has the
    // direction bit clear (host to device). permitted sets whether USB access is granted before
    // any print.
    UsbDevice attachEpson(boolean permitted) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B8, 0x0e28, 0, 0, 0, "EPSON",
                "TM-m30", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    // The adapter's bonded set then holds only this device, so it is the single entry in the
    // Bluetooth device list.
    BluetoothDevice pairBluetoothPrinter() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(BLUETOOTH_ADDRESS);
        shadowOf(device).setName("TM-P20");
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Set.of(device));
        return device;
    }

    // Item 0 of the first dialog picks USB and item 1 picks Bluetooth. The callback records
    // "closed/error", so "false/null" means saved and "true/null" means cancelled.
    void configure(PrinterManager printer, int transport) {
        setupOutcome = "running";
        printer.configure((closed, error) -> setupOutcome = closed + "/" + error);
        shadowOf(dialog()).clickOnItem(transport);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Child indices used by the tests: 1 is the paper-width radio group, 2 the auto-cut checkbox
    // and 5 the extra-feed spinner.
    static LinearLayout paperOptions() {
        return (LinearLayout) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
    }

    static void save() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save callback is posted to the main looper, so the test idles it before reading
        // setupOutcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String print(PrinterManager printer, String receipt) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        printer.print(receipt, (ok, message) -> done.complete(ok ? "printed" : message));
        // print() finishes on a worker thread, so this blocks for up to 20 seconds instead of
        // idling the looper.
        return done.get(20, TimeUnit.SECONDS);
    }

    static JSONObject describe(PrinterManager printer) throws Exception {
        JSONObject payload = new JSONObject();
        printer.describe(payload);
        return payload;
    }

    @Test
    public void usbSetupIsSavedPerUserAndPreselected() throws Exception {
        PrinterManager anna = new PrinterManager(activity, "anna");
        configure(anna, 0);
        // The manager counts as busy while its setup dialog is open.
        assertEquals("busy", anna.status());
        LinearLayout options = paperOptions();
        ((RadioButton) ((RadioGroup) options.getChildAt(1)).getChildAt(0)).setChecked(true);
        ((CheckBox) options.getChildAt(2)).setChecked(false);
        ((Spinner) options.getChildAt(5)).setSelection(PrinterProfile.EXTRA_FEED_OPTIONS_MM.indexOf(10));
        save();
        assertEquals("false/null", setupOutcome);
        String saved = "{\"status\":\"disconnected\",\"transport\":\"usb\",\"paperWidth\":58,\"autoCut\":false,\"extraFeedMm\":10}";
        // A new manager for the same user reads the saved profile. Its status is disconnected
        // because no USB device is attached.
        assertEquals(saved, describe(new PrinterManager(activity, "anna")).toString());
        // Another user gets the 80 mm default, so settings are stored per user.
        assertEquals(80, describe(new PrinterManager(activity, "petr")).getInt("paperWidth"));
        configure(anna, 0);
        options = paperOptions();
        assertTrue(((RadioButton) ((RadioGroup) options.getChildAt(1)).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) options.getChildAt(2)).isChecked());
        assertEquals("10 mm", ((Spinner) options.getChildAt(5)).getSelectedItem());
        // Cancelling the reopened dialog reports closed without an error and leaves the saved
        // profile as it was.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true/null", setupOutcome);
    }

    @Test
    public void bluetoothSetupThenPrintSendsBitmapBytes() throws Exception {
        BluetoothDevice device = pairBluetoothPrinter();
        PrinterManager printer = new PrinterManager(activity, "anna");
        configure(printer, 1);
        // The device list appears in a second dialog after item 1 is clicked.
        assertEquals("TM-P20 (BB:CC)", shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        save();
        assertEquals("false/null", setupOutcome);
        // Bluetooth setup saves 58 mm paper, no auto cut and a 5 mm feed here. Status is ready
        // because the saved address is among the bonded devices.
        String saved = "{\"status\":\"ready\",\"transport\":\"bluetooth\",\"paperWidth\":58,\"autoCut\":false,\"extraFeedMm\":5}";
        assertEquals(saved, describe(printer).toString());

        // The expected bytes come from the same encoder with 32 columns, the width used for 58 mm
        // paper.
        byte[] expected = ReceiptEscPosEncoder.encode(receipt("Káva"), 32, false, 5, new ReceiptBitmapText());
        CompletableFuture<String> done = new CompletableFuture<>();
        printer.print(receipt("Káva"), (ok, message) -> done.complete(ok ? "printed" : message));
        // readNBytes blocks until the worker has written that many bytes to the shadow socket for
        // the Serial Port Profile UUID.
        byte[] sent = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink().readNBytes(expected.length);
        assertEquals("printed", done.get(20, TimeUnit.SECONDS));
        assertArrayEquals(expected, sent);
        // Byte 3 is the ESC 3 line-spacing command (after ESC @), which opens the bitmap layout,
        // so the Bluetooth job went out as an image.
        assertEquals(0x33, sent[3]);
    }

    @Test
    public void bluetoothSetupEndsWithItsMessages() {
        PrinterManager printer = new PrinterManager(activity, "anna");
        configure(printer, 1);
        // With no bonded device, choosing Bluetooth ends setup at once with this message.
        assertEquals("false/Pair a Bluetooth Classic ESC/POS printer in Android settings, then open Printer setup"
                + " again. BLE-only printers are not supported.", setupOutcome);
        shadowOf(activity.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        configure(printer, 1);
        // A denied answer (-1) passed for the Nearby devices request ends setup with the denial
        // message.
        assertTrue(printer.permissionResult(0x1006, new int[]{-1}));
        assertTrue(setupOutcome.startsWith("false/Nearby devices permission was denied."));
    }

    @Test
    public void usbPrintsTextModeForCzechAndBitmapsForOtherScripts() throws Exception {
        UsbDevice device = attachEpson(false);
        PrinterManager printer = new PrinterManager(activity, "anna");
        // The printer is attached but USB access is not granted, so status reports
        // permission-required before the first print.
        assertEquals("permission-required", printer.status());
        CompletableFuture<String> done = new CompletableFuture<>();
        printer.print(receipt("Rohlík sýrový"), (ok, message) -> done.complete(ok ? "printed" : message));
        PendingIntent answer = UsbPermissionPrompt.answer.get(20, TimeUnit.SECONDS);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Grants access first, then delivers the prompt's answer with the device and the granted
        // flag, as Android would. The idle lets the receiver run.
        answer.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("printed", done.get(20, TimeUnit.SECONDS));
        byte[] text = UsbPrinterInput.received.toByteArray();
        // Text mode starts with ESC @ and then ESC t 18; the Czech text must then decode as
        // IBM852.
        assertArrayEquals(new byte[]{0x1b, 0x40, 0x1b, 0x74, 18}, Arrays.copyOf(text, 5));
        assertTrue(new String(text, Charset.forName("IBM852")).contains("Rohlík sýrový"));

        UsbPrinterInput.received.reset();
        assertEquals("printed", print(printer, receipt("Phở bò")));
        byte[] bitmap = UsbPrinterInput.received.toByteArray();
        // After ESC @ and ESC 3 24, ESC * mode 33 is followed by nL=0xf8 and nH=1, a width of
        // 0x1f8 = 504 dots. Mode 33 sends three bytes per column, hence the 504 * 3 bytes checked
        // below.
        assertArrayEquals(new byte[]{0x1b, 0x40, 0x1b, 0x33, 24, 0x1b, 0x2a, 33, (byte) 0xf8, 1},
                Arrays.copyOf(bitmap, 10));
        int dark = 0;
        for (int i = 10; i < 10 + 504 * 3; i++) dark += bitmap[i] != 0 ? 1 : 0;
        // More than 20 non-zero bytes shows the Vietnamese text was actually drawn into the image.
        assertTrue(dark > 20);
    }

    @Test
    public void printFailuresReportTheirMessage() throws Exception {
        PrinterManager printer = new PrinterManager(activity, "anna");
        assertEquals("The receipt has no valid saved sale reference.",
                print(printer, receipt("Káva").replace("3f1c", "xxxx")));
        assertEquals("No Epson USB printer is connected. Check power and the OTG cable.",
                print(printer, receipt("Káva")));
        attachEpson(false);
        assertEquals("permission-required", printer.status());
        // With access not granted, this print waits at the USB prompt and keeps the manager busy,
        // so the next print is refused.
        printer.print(receipt("Káva"), (ok, message) -> { });
        assertEquals("busy", printer.status());
        assertEquals("Printer setup or a print is in progress. Check paper before retrying.",
                print(printer, receipt("Káva")));
    }
}
