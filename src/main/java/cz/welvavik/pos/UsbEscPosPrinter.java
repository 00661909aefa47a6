/*
 * Sends receipt bytes from ReceiptEscPosEncoder to one attached USB printer, one job at a time.
 * print() encodes and looks up the device on a single worker thread, then either transmits at once
 * or parks the job in pending while the system asks the user for USB permission. The broadcast
 * receiver or a 30-second timeout later takes the parked job and either transmits it or fails it.
 * The busy flag, pending and closed are shared by the caller, the worker and the main thread, and
 * close() must be called last to fail any parked job and stop the worker.
 */
package cz.welvavik.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

final class UsbEscPosPrinter implements AutoCloseable {
    /**
     * Receives a job's outcome exactly once; message is null on success and a user-facing
     * explanation on failure, and the call may arrive on the worker thread or the main thread.
     */
    interface Result {
        void complete(boolean success, String message);
    }

    /**
     * The matched device together with its printer-class interface and the bulk OUT endpoint that
     * receipt bytes are written to.
     */
    private record Port(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint) {
    }

    private record Job(Port port, byte[] bytes, Result result) {
    }

    private final Context context;
    private final UsbManager manager;
    private final String action;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays true from an accepted print() call until its result is delivered, which makes print()
     * reject overlapping jobs and status() report "busy".
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * The single job waiting for a permission answer, guarded by the instance monitor; whichever
     * path takes it first (receiver, timeout, error path or close) is the only one to complete it.
     */
    private Job pending;
    private boolean closed;
    /**
     * Runs on the main looper 30 seconds after a permission request; if the receiver already took
     * the job, pending is null and nothing is reported.
     */
    private final Runnable permissionTimeout = () -> {
        final Job waiting;
        synchronized (UsbEscPosPrinter.this) {
            waiting = pending;
            pending = null;
        }
        if (waiting != null)
            waiting.result().complete(false,
                    "USB permission timed out. Retry and approve the device prompt.");
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!action.equals(intent.getAction())) return;
            Job waiting;
            synchronized (UsbEscPosPrinter.this) {
                waiting = pending;
                pending = null;
            }
            // A late or duplicate broadcast arriving after the timeout or close() finds no job and
            // is ignored.
            if (waiting == null) return;
            main.removeCallbacks(permissionTimeout);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The job fails if permission was denied, the device extra is missing, or the answer
            // concerns a different device than the one the job was built for.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    || device == null
                    || device.getDeviceId() != waiting.port().device().getDeviceId()) {
                waiting.result().complete(false, "USB printer access was not granted.");
                return;
            }
            // onReceive runs on the main thread, so the transfer is handed back to the worker; if
            // close() already shut the worker down, submit fails the job instead.
            submit(() -> transmit(waiting), waiting.result());
        }
    };

    UsbEscPosPrinter(Context context) {
        // The receiver is registered on the application context, and close() unregisters it from
        // that same context.
        this.context = context.getApplicationContext();
        manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        action = this.context.getPackageName() + ".USB_PERMISSION";
        // From API 33 the receiver must declare its export state; not exported means only this
        // app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.context.registerReceiver(receiver, new IntentFilter(action),
                    Context.RECEIVER_NOT_EXPORTED);
        else this.context.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * findPort runs on the caller's thread here, so its exception for several connected printers
     * propagates out of status().
     */
    String status() {
        Port port = findPort();
        if (port == null) return "disconnected";
        if (busy.get()) return "busy";
        return manager.hasPermission(port.device()) ? "ready" : "permission-required";
    }

    void print(String receipt, PrinterProfile profile, Result result) {
        // A second call while a job is running fails immediately and leaves the running job
        // untouched.
        if (!busy.compareAndSet(false, true)) {
            result.complete(false, "The USB printer is busy. Check its output before retrying.");
            return;
        }
        AtomicBoolean done = new AtomicBoolean();
        // Wraps the caller's callback so busy is cleared and the result delivered only once, even
        // when the error path, the timeout and close() race each other.
        Result onceResult = (ok, message) -> {
            if (done.compareAndSet(false, true)) {
                busy.set(false);
                result.complete(ok, message);
            }
        };
        submit(() -> {
            try {
                // Encoding and lookup run on the worker, so their exceptions, including findPort's
                // multiple-printer error, end up in the catch below.
                var bytes = ReceiptEscPosEncoder.encodeUsb(receipt, profile.columns(),
                        profile.autoCut(), profile.extraFeedMm(), new ReceiptBitmapText());
                Port port = findPort();
                if (port == null)
                    throw new IllegalStateException(
                            "No Epson USB printer is connected. Check power and the OTG cable.");
                Job job = new Job(port, bytes, onceResult);
                if (manager.hasPermission(port.device())) transmit(job);
                else {
                    // The closed check and the parking share the lock with close(), so no job can
                    // be parked after close() has already drained pending.
                    synchronized (UsbEscPosPrinter.this) {
                        if (closed)
                            throw new IllegalStateException("The printer app is closing.");
                        pending = job;
                        // The timeout is scheduled before the request so a prompt the user never
                        // answers still ends the job.
                        main.postDelayed(permissionTimeout, 30_000L);
                    }
                    Intent intent = new Intent(action).setPackage(context.getPackageName());
                    manager.requestPermission(port.device(), PendingIntent.getBroadcast(context, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_MUTABLE));
                }
            } catch (Exception e) {
                // Inside the lambda this is the printer instance, so the same monitor guards
                // pending here.
                synchronized (this) {
                    pending = null;
                }
                main.removeCallbacks(permissionTimeout);
                onceResult.complete(false, friendly(e));
            }
        }, onceResult);
    }

    /**
     * Once close() has shut the worker down, execute rejects the task and the job fails here
     * instead of being silently dropped.
     */
    private void submit(Runnable task, Result result) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            result.complete(false, "The printer app is closed.");
        }
    }

    /**
     * Takes the first bulk OUT endpoint of the first printer-class interface on each device with
     * the vendor id, skipping devices without one. Zero matches give null, while two or more throw
     * rather than pick one.
     */
    private Port findPort() {
        List<Port> matches = new ArrayList<>();
        if (manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != 0x04B8) continue; // Epson vendor id
            Port found = null;
            for (int i = 0; i < device.getInterfaceCount() && found == null; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                            && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        found = new Port(device, usbInterface, endpoint);
                        break;
                    }
                }
            }
            if (found != null) matches.add(found);
        }
        if (matches.size() > 1) {
            throw new IllegalStateException(
                    "More than one Epson printer is connected. Connect only the intended receipt printer.");
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    private void transmit(Job job) {
        UsbDeviceConnection connection = null;
        boolean claimed = false;
        try {
            connection = manager.openDevice(job.port().device());
            if (connection == null) throw new IllegalStateException("Could not open the USB printer.");
            claimed = connection.claimInterface(job.port().iface(), true);
            if (!claimed) throw new IllegalStateException("Another application is using the printer.");
            // Overall deadline for the whole receipt; each bulk write gets at most 5 s of it.
            long deadline = SystemClock.elapsedRealtime() + 20_000L;
            // Each bulkTransfer writes at most 16,384 bytes, and offset advances by what was
            // actually sent, so a short write is resumed from there. Example: 40,000 bytes sent in
            // full writes go out as 16,384, 16,384 and 7,232.
            final int chunk = 16_384;
            for (int offset = 0; offset < job.bytes().length; ) {
                // Example: 17 s after the deadline was set the next write gets 3,000 ms; at or
                // past 20 s the value is zero or negative and the loop throws.
                int timeout = (int) Math.min(5_000L, deadline - SystemClock.elapsedRealtime());
                if (timeout <= 0)
                    throw new IllegalStateException(
                            "USB transfer timed out. The receipt may be partly printed; check the paper before retrying.");
                int len = Math.min(chunk, job.bytes().length - offset);
                int sent = connection.bulkTransfer(job.port().endpoint(), job.bytes(), offset, len,
                        timeout);
                // A negative return signals a failed transfer; zero is treated the same so the
                // loop cannot spin without progress.
                if (sent <= 0)
                    throw new IllegalStateException(
                            "USB transfer failed. The receipt may be partly printed; check paper and cable before retrying.");
                offset += sent;
            }
            job.result().complete(true, null);
        } catch (Exception e) {
            job.result().complete(false, friendly(e));
        } finally {
            // The interface is released only when the claim succeeded, and the connection is
            // closed on every path, including failures.
            if (connection != null) {
                if (claimed) connection.releaseInterface(job.port().iface());
                connection.close();
            }
        }
    }

    /**
     * Exceptions without a message get a generic explanation so the result never carries a null
     * failure message.
     */
    private static String friendly(Exception e) {
        return e.getMessage() == null ? "USB printing failed. Check the printer before retrying."
                : e.getMessage();
    }

    @Override
    public void close() {
        final Job waiting;
        synchronized (this) {
            // Setting closed under the lock makes a later attempt by print() to park a job fail
            // instead.
            closed = true;
            waiting = pending;
            pending = null;
        }
        main.removeCallbacks(permissionTimeout);
        if (waiting != null)
            waiting.result().complete(false, "USB printing stopped because the app closed.");
        // Unregistering here means a permission answer arriving after close() is never delivered;
        // the parked job was already failed above.
        context.unregisterReceiver(receiver);
        // Later submit calls are rejected and report that the app is closed; tasks already queued
        // still run, so each reports its result.
        worker.shutdown();
    }
}
