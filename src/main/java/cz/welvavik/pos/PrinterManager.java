/*
 * Keeps one user's receipt printer choice and routes print jobs to a USB or Bluetooth Classic
 * ESC/POS printer. The constructor loads the saved profile from per-user preferences. configure
 * runs a chain of dialogs: transport choice, then the Bluetooth permission and paired-device list
 * when needed, then paper options. The chain ends in finishSetup, which reports to the caller
 * once. The printing flag and the setup field keep printing and setup from running together, and
 * status reports "busy" while either is active. The Activity must forward permission results to
 * permissionResult, and close ends any setup and releases both printers.
 */
package cz.welvavik.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class PrinterManager implements AutoCloseable {
    /**
     * permissionResult matches this request code to recognise its own permission request.
     */
    private static final int REQUEST_BLUETOOTH = 0x1006;

    /**
     * closed is true when the user cancelled. A non-null error means failure. false with null
     * means the choice was saved.
     */
    interface SetupResult { void complete(boolean closed, String error); }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final UsbEscPosPrinter usb;
    private final BluetoothEscPosPrinter bluetooth;
    /**
     * Set by compareAndSet in print and cleared only by that print's finish callback.
     */
    private final AtomicBoolean printing = new AtomicBoolean();
    /**
     * Null when the saved profile could not be parsed. status then reports not-configured and
     * print refuses.
     */
    private PrinterProfile profile;
    /**
     * Non-null while a setup dialog chain is running; only finishSetup clears it.
     */
    private SetupResult setup;
    private AlertDialog dialog;
    private boolean closed;

    PrinterManager(Activity activity, String userId) {
        this.activity = activity;
        // A name-based UUID of the user id gives each user a separate preferences file, and the
        // same id always yields the same file name.
        String digest = UUID.nameUUIDFromBytes(userId.getBytes(
                StandardCharsets.UTF_8)).toString();
        preferences = activity.getSharedPreferences("welvavik-printer-" + digest,
                Activity.MODE_PRIVATE);
        try {
            String saved = preferences.getString("profile", null);
            // With no saved profile the default is PrinterProfile.usb(). A profile that fails to
            // parse leaves null, so the user must run setup.
            profile = saved == null ? PrinterProfile.usb() : PrinterProfile.read(saved);
        } catch (Exception ignored) { profile = null; }
        usb = new UsbEscPosPrinter(activity);
        bluetooth = new BluetoothEscPosPrinter(activity);
    }

    String status() {
        if (printing.get() || setup != null) return "busy";
        if (profile == null) return "not-configured";
        return profile.transport().equals("usb") ? usb.status() : bluetooth.status(profile);
    }

    void describe(JSONObject payload) throws JSONException {
        payload.put("status", status());
        if (profile != null) {
            payload.put("transport", profile.transport());
            // 32 columns is reported as 58 mm paper; any other width, which setup saves as 42, is
            // reported as 80.
            payload.put("paperWidth", profile.columns() == 32 ? 58 : 80);
            payload.put("autoCut", profile.autoCut());
            payload.put("extraFeedMm", profile.extraFeedMm());
        }
    }

    void print(String text, UsbEscPosPrinter.Result callback) {
        // compareAndSet claims the flag atomically. A refused call never changes the flag and
        // reports failure at once.
        if (closed || setup != null || !printing.compareAndSet(false, true)) {
            callback.complete(false, "Printer setup or a print is in progress. Check paper before retrying.");
            return;
        }
        // The profile is captured once, so a setup saved later cannot change the target of this
        // print.
        PrinterProfile target = profile;
        AtomicBoolean once = new AtomicBoolean();
        // Releases the printing flag and reports only once.
        UsbEscPosPrinter.Result finish = (ok, message) -> {
            // once guards the callback, so a printer that reports twice cannot release the flag
            // twice or report to the caller twice.
            if (once.compareAndSet(false, true)) {
                printing.set(false);
                callback.complete(ok, message);
            }
        };
        // Even with no profile, the result goes through finish so the printing flag is released.
        if (target == null) finish.complete(false, "Choose a printer in Printer setup first.");
        else if (target.transport().equals("usb")) usb.print(text, target, finish);
        else bluetooth.print(text, target, finish);
    }

    void configure(SetupResult result) {
        if (closed || printing.get() || setup != null) {
            result.complete(false, "A printer operation is already in progress.");
            return;
        }
        // setup is set before the dialog shows, so status reports busy and print refuses from this
        // point on.
        setup = result;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Receipt printer")
                .setItems(new String[]{"USB / OTG — Epson", "Bluetooth Classic — paired printer"},
                        (ignored, which) -> {
                            // Item 0 chooses USB with an empty address. For Bluetooth on API 31
                            // and above without permission, BLUETOOTH_CONNECT is requested, and
                            // the result arrives in permissionResult.
                            if (which == 0) paper("usb", "");
                            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || bluetooth.permitted()) pairedPrinters();
                            else activity.requestPermissions(new String[]{
                                    "android.permission.BLUETOOTH_CONNECT"}, REQUEST_BLUETOOTH);
                        })
                .setNegativeButton("Cancel", (ignored, which) -> finishSetup(true, null))
                .setOnCancelListener(ignored -> finishSetup(true, null))
                .show();
    }

    /**
     * Returns true for this request code even when no setup is running, so the caller treats the
     * result as handled.
     */
    boolean permissionResult(int requestCode, int[] results) {
        if (requestCode != REQUEST_BLUETOOTH) return false;
        if (setup != null && !closed) {
            // Only the first result is checked because only one permission was requested.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) pairedPrinters();
            else finishSetup(false, "Nearby devices permission was denied. USB remains available; allow Bluetooth in Android settings to use it.");
        }
        return true;
    }

    private void pairedPrinters() {
        try {
            List<BluetoothDevice> devices = bluetooth.paired();
            // An empty list is thrown, so the catch below reports the message through finishSetup.
            if (devices.isEmpty()) throw new IllegalStateException("Pair a Bluetooth Classic ESC/POS printer in Android settings, then open Printer setup again. BLE-only printers are not supported.");
            String[] labels = devices.stream().map(device -> {
                String address = device.getAddress();
                // The last five characters of the address are appended to tell apart printers with
                // the same label.
                return BluetoothEscPosPrinter.label(device) + " (" + address.substring(address.length() - 5) + ")";
            }).toArray(String[]::new);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Choose paired receipt printer")
                    .setItems(labels, (ignored, which) -> paper("bluetooth", devices.get(which).getAddress()))
                    .setNegativeButton("Cancel", (ignored, which) -> finishSetup(true, null))
                    .setOnCancelListener(ignored -> finishSetup(true, null))
                    .show();
        } catch (Exception exception) { finishSetup(false, exception.getMessage()); }
    }

    private void paper(String transport, String address) {
        // Saved settings are preselected only when setup targets the same transport and address as
        // the current profile; otherwise the defaults apply.
        boolean sameTarget = profile != null && profile.transport().equals(transport)
                && profile.address().equals(address);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(20 * density);
        body.setPadding(padding, padding, padding, padding);
        TextView hint = new TextView(activity);
        hint.setText(R.string.printer_paper_hint);
        body.addView(hint);
        RadioGroup widths = new RadioGroup(activity);
        RadioButton narrow = new RadioButton(activity);
        narrow.setId(View.generateViewId());
        narrow.setText(R.string.printer_paper_narrow);
        widths.addView(narrow);
        RadioButton wide = new RadioButton(activity);
        wide.setId(View.generateViewId());
        wide.setText(R.string.printer_paper_wide);
        widths.addView(wide);
        // The defaults are 42 columns for USB and 32 for Bluetooth, and 32 selects the narrow
        // button.
        int width = sameTarget ? profile.columns()
                : transport.equals("usb") ? 42 : 32;
        widths.check(width == 32 ? narrow.getId() : wide.getId());
        body.addView(widths);
        CheckBox autoCut = new CheckBox(activity);
        autoCut.setText(R.string.printer_auto_cut);
        // Auto cut is on by default for USB and off for Bluetooth.
        autoCut.setChecked(sameTarget ? profile.autoCut() : transport.equals("usb"));
        body.addView(autoCut);
        List<Integer> feeds = PrinterProfile.EXTRA_FEED_OPTIONS_MM;
        Spinner feed = new Spinner(activity, Spinner.MODE_DROPDOWN);
        feed.setId(View.generateViewId());
        feed.setMinimumHeight(Math.round(48 * density));
        String[] feedLabels = feeds.stream().map(mm -> activity.getString(
                mm == PrinterProfile.DEFAULT_EXTRA_FEED_MM ? R.string.printer_extra_feed_default
                : R.string.printer_extra_feed_value, mm)).toArray(String[]::new);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, feedLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feed.setAdapter(adapter);
        feed.setSelection(feeds.indexOf(sameTarget ? profile.extraFeedMm()
                : PrinterProfile.DEFAULT_EXTRA_FEED_MM));
        TextView feedLabel = new TextView(activity);
        feedLabel.setText(R.string.printer_extra_feed_label);
        // Links the label to the spinner for accessibility services.
        feedLabel.setLabelFor(feed.getId());
        feedLabel.setPadding(0, Math.round(12 * density), 0, 0);
        body.addView(feedLabel);
        TextView feedHint = new TextView(activity);
        feedHint.setText(R.string.printer_extra_feed_hint);
        body.addView(feedHint);
        body.addView(feed);
        scroll.addView(body);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.printer_paper_title)
                .setView(scroll)
                .setPositiveButton(R.string.printer_save, (ignored, which) -> {
                    try {
                        // Any width other than narrow is saved as 42 columns.
                        int columns = widths.getCheckedRadioButtonId() == narrow.getId() ? 32 : 42;
                        PrinterProfile selected = new PrinterProfile(transport, address, columns,
                                autoCut.isChecked(), feeds.get(feed.getSelectedItemPosition()));
                        // commit writes synchronously and returns false on failure, so the
                        // in-memory profile changes only after the write succeeds.
                        if (!preferences.edit().putString("profile", selected.json()).commit())
                            throw new IllegalStateException("Printer choice could not be saved. Try setup again.");
                        profile = selected;
                        finishSetup(false, null);
                    } catch (Exception exception) { finishSetup(false, exception.getMessage()); }
                })
                .setNegativeButton(android.R.string.cancel, (ignored, which) -> finishSetup(true, null))
                .setOnCancelListener(ignored -> finishSetup(true, null))
                .show();
    }

    /**
     * setup is cleared before the callback runs, so later cancel or dismiss events find null and
     * report nothing. The callback may also start a new setup.
     */
    private void finishSetup(boolean closed, String error) {
        SetupResult result = setup;
        setup = null;
        if (result != null) result.complete(closed, error);
    }

    /**
     * closed blocks new prints and setups. A running setup is reported as an error, not as
     * cancelled, before its dialog is dismissed.
     */
    @Override public void close() {
        closed = true;
        finishSetup(false, "Printer setup closed; no receipt was sent.");
        if (dialog != null) dialog.dismiss();
        usb.close();
        bluetooth.close();
    }
}
