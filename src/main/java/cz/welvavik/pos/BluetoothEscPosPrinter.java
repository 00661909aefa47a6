/*
 * Sends receipt bytes to a paired Bluetooth Classic ESC/POS printer over an RFCOMM serial-port
 * socket, one job at a time on a single worker thread. Receipts go out in bitmap mode, since such
 * printers rarely share a code page with the receipt text. The busy flag stays set from an
 * accepted print() until its result is delivered, and close() stops the worker.
 */
package cz.welvavik.pos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

final class BluetoothEscPosPrinter implements AutoCloseable {
    /** The Serial Port Profile service class that ESC/POS printers listen on. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();

    BluetoothEscPosPrinter(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** Nearby devices (BLUETOOTH_CONNECT) is a runtime permission from API 31 on. */
    boolean permitted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(
                "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    List<BluetoothDevice> paired() {
        return new ArrayList<>(enabledAdapter().getBondedDevices());
    }

    static String label(BluetoothDevice device) {
        String name = device.getName();
        return name == null || name.isBlank() ? "Bluetooth printer" : name;
    }

    String status(PrinterProfile profile) {
        if (busy.get()) return "busy";
        if (!permitted()) return "permission-required";
        if (adapter == null || !adapter.isEnabled()) return "disconnected";
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(profile.address())) return "ready";
        }
        return "disconnected";
    }

    void print(String receipt, PrinterProfile profile, UsbEscPosPrinter.Result result) {
        if (!busy.compareAndSet(false, true)) {
            result.complete(false, "The Bluetooth printer is busy. Check its output before retrying.");
            return;
        }
        try {
            worker.execute(() -> {
                String error = null;
                try {
                    byte[] bytes = ReceiptEscPosEncoder.encode(receipt, profile.columns(),
                            profile.autoCut(), profile.extraFeedMm(), new ReceiptBitmapText());
                    if (!permitted()) throw new IllegalStateException(
                            "Allow Nearby devices in Android settings to print over Bluetooth.");
                    BluetoothDevice device = enabledAdapter().getRemoteDevice(profile.address());
                    try (BluetoothSocket socket =
                                 device.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
                        socket.connect();
                        OutputStream out = socket.getOutputStream();
                        out.write(bytes);
                        out.flush();
                    } catch (IOException e) {
                        throw new IllegalStateException("The Bluetooth printer did not answer."
                                + " Check that it is on and in range, then check paper before retrying.");
                    }
                } catch (Exception e) {
                    error = e.getMessage() == null
                            ? "Bluetooth printing failed. Check the printer before retrying."
                            : e.getMessage();
                }
                // Reported once, after the job, so the busy flag is clear when the caller hears.
                busy.set(false);
                result.complete(error == null, error);
            });
        } catch (RejectedExecutionException e) {
            busy.set(false);
            result.complete(false, "The printer app is closed.");
        }
    }

    private BluetoothAdapter enabledAdapter() {
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("Turn on Bluetooth to use a Bluetooth printer.");
        }
        return adapter;
    }

    @Override
    public void close() {
        worker.shutdown();
    }
}
