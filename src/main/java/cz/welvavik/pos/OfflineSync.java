/*
 * Uploads sales journaled on the device to the register server in the background and keeps the
 * device's access snapshot current. schedule queues a one-time run and a 15-minute periodic run,
 * both of which need a network connection. Each run opens the journal and calls drain. Under one
 * static lock, drain uploads up to 75 unsynced sales in sequence order, rechecks up to 20 synced
 * sales whose fiscal result is pending, and refreshes access only when nothing is left pending.
 * Every call goes through request, which turns non-2xx replies into RemoteError, so doWork can
 * choose between retry and success by status.
 */
package cz.welvavik.pos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSync extends Worker {
    /**
     * Static, so a worker run and a direct drain call in the same process never select and upload
     * the same rows at the same time.
     */
    private static final Object DRAIN_LOCK = new Object();
    private static final Constraints CONNECTED =
            new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build();
    /**
     * Minimum gap between routine access refreshes: 15 minutes is 900000 ms, compared against the
     * stored millisecond timestamp.
     */
    private static final long ACCESS_CHECK_INTERVAL =
            TimeUnit.MINUTES.toMillis(15);

    public OfflineSync(Context context, WorkerParameters params) {
        super(context, params);
    }

    static void schedule(Context context) {
        WorkManager work = WorkManager.getInstance(context);
        // KEEP leaves work that is already queued or running untouched, so repeated calls never
        // stack duplicate syncs or restart the periodic schedule.
        work.enqueueUniqueWork("welvavik-register-sync",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(OfflineSync.class)
                .setConstraints(CONNECTED).build());
        work.enqueueUniquePeriodicWork("welvavik-register-recheck",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(OfflineSync.class,
                        15, TimeUnit.MINUTES)
                .setConstraints(CONNECTED).build());
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The journal is closed even when drain throws. 5xx and 429 replies retry. Other server
        // statuses return success so the worker stops retrying, and drain has already stored their
        // message as sync-error. Network, JSON and database failures retry.
        try (OfflineJournal journal = new OfflineJournal(getApplicationContext())) {
            drain(journal); return ListenableWorker.Result.success();
        } catch (RemoteError e) {
            // Client errors other than rate limiting will not succeed on retry.
            return (e.status >= 500 || e.status == 429) ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
        } catch (Exception ignored) { return ListenableWorker.Result.retry(); }
    }

    static JSONObject request(String path, String bearer, String cookie, JSONObject payload) throws Exception {
        // Accepts lowercase words with hyphens, optionally followed by a slash and a 36-character
        // id of hex digits and hyphens, such as "status/" plus a UUID. Any other path is rejected
        // before a connection is opened.
        if (!path.matches("[a-z-]+(?:/[a-f0-9-]{36})?")) throw new IllegalArgumentException("Invalid register endpoint.");
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("welvavik.server", "https://pos.examplepos.example") + "/api/registers/offline/v1/" + path).openConnection();
        // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and becomes a
        // RemoteError.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3500); connection.setReadTimeout(6000);
        connection.setRequestProperty("X-Welvavik-Request", "1"); connection.setRequestProperty("X-Welvavik-Starting-Prices", "1");
        connection.setRequestProperty("X-Welvavik-Manual-Prices", "1");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            // A payload makes this a fixed-length JSON POST. With a null payload the connection
            // keeps its default GET, which the status lookups use.
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream, which can be null; a null stream gives
            // an empty object.
            JSONObject response; try (InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) response = new JSONObject(); else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] block = new byte[8192];
                    // If the body would pass 4,000,000 bytes, a plain IOException is thrown rather
                    // than RemoteError, so doWork retries the run.
                    for (int read; (read = stream.read(block)) != -1;) { if (bytes.size() + read > 4_000_000) throw new IOException("Oversized register response."); bytes.write(block, 0, read); }
                    // An unparseable body is rethrown on success. On an error status it becomes an
                    // empty object, so the generic message below is used.
                    try { response = new JSONObject(bytes.toString("UTF-8")); }
                    catch (JSONException e) { if (status >= 200 && status < 300) throw e; response = new JSONObject(); }
                }
            }
            // The RemoteError message comes from the reply's "error" field when the field is
            // present.
            if (status < 200 || status >= 300) throw new RemoteError(status, response.optString("error", "ExamplePOS could not complete the register request."));
            return response;
        } finally { connection.disconnect(); }
    }

    static void drain(OfflineJournal journal) throws Exception { drain(journal, false); }
    /**
     * force only reaches refreshAccess; the one-argument form always passes false.
     */
    static void drain(OfflineJournal journal, boolean force) throws Exception {
        synchronized (DRAIN_LOCK) {
            // When the journal is not enrolled, drain returns without touching sync-error or any
            // row.
            if (!journal.enrolled()) return;
            SQLiteDatabase database = journal.getWritableDatabase(); String bearer = journal.token();
            ArrayList<String> ids = new ArrayList<>();
            // Ids are collected first, so this cursor is closed before upload starts updating the
            // same table.
            try (Cursor cursor = database.rawQuery("SELECT id FROM sales WHERE synced=0 ORDER BY sequence LIMIT 75", null)) { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
            try {
                // The first failing upload throws and ends the loop. Later sales wait for the next
                // run, so uploads stay in sequence order.
                for (String id : ids) upload(journal, database, bearer, id);
                // sync-error is cleared only after every selected sale has uploaded.
                OfflineJournal.put(database, "sync-error", "");
                ids.clear();
                // Recheck synced sales whose fiscal result is still pending.
                try (Cursor cursor = database.rawQuery("SELECT id FROM sales WHERE synced=1 AND fiscal LIKE '%pending%' ORDER BY sequence LIMIT 20", null)) { while (cursor.moveToNext()) ids.add(cursor.getString(0)); }
                // The whole status reply is stored as the fiscal column. Once that reply no longer
                // contains "pending", the row drops out of the recheck query.
                for (String id : ids) { JSONObject status = request("status/" + id, bearer, null, null); database.execSQL("UPDATE sales SET fiscal=? WHERE id=?", new Object[]{status.toString(), id}); }
                // Access is checked only when OfflineJournal.pending returns false after the
                // uploads.
                if (!OfflineJournal.pending(database)) refreshAccess(journal, database, bearer, force);
            } catch (RemoteError e) { OfflineJournal.put(database, "sync-error", e.getMessage()); throw e; }
            catch (Exception e) { OfflineJournal.put(database, "sync-error", "ExamplePOS is unreachable. Sales remain saved on this device."); throw e; }
        }
    }

    /**
     * Asks the server for a new access snapshot when forced, when the current one expires within
     * four hours, or when the last check was at least 15 minutes ago. Otherwise it returns without
     * any request.
     */
    private static void refreshAccess(OfflineJournal journal, SQLiteDatabase database, String bearer, boolean force) throws Exception {
        JSONObject current = OfflineJournal.current(database);
        // Without a current snapshot there is no expiry or id to compare, so nothing is refreshed.
        if (current == null) return;
        Instant now = Instant.now();
        String previousValue = OfflineJournal.read(database, "last-access-check");
        // A missing timestamp counts as 0, which makes elapsed very large and always triggers a
        // check.
        long previous = previousValue == null ? 0 : Long.parseLong(previousValue);
        long elapsed = now.toEpochMilli() - previous;
        // True when expiresAt falls within the next 14400 seconds, which is four hours.
        boolean expiring = Instant.parse(current.getString("expiresAt")).isBefore(now.plusSeconds(4 * 60 * 60));
        // The check is skipped only for a recent, non-expiring, unforced case. For example, a
        // check 10 minutes ago gives 600000, which is below 900000, so the method returns. A
        // negative elapsed value, from a clock moved backwards, forces a check.
        if (!force && !expiring && elapsed >= 0 && elapsed < ACCESS_CHECK_INTERVAL) return;
        JSONObject body = new JSONObject();
        // A routine check sends the known snapshot id, so the server can reply "unchanged". Forced
        // or expiring checks omit the id.
        if (!force && !expiring) body.put("knownSnapshotId", current.getString("id"));
        JSONObject refresh = request("refresh", bearer, null, body);
        if (!refresh.optBoolean("unchanged")) journal.install(refresh);
        // The timestamp is written only after request succeeds, because a failure throws before
        // this line.
        OfflineJournal.put(database, "last-access-check", Long.toString(now.toEpochMilli()));
    }

    /**
     * Sends one journaled sale and marks it synced with the fiscal result from the reply. For card
     * sales a card-start event is sent first, and only once.
     */
    private static void upload(OfflineJournal journal, SQLiteDatabase database, String bearer, String id) throws Exception {
        JSONObject row = journal.row(database, id), entry = row.getJSONObject("entry");
        String state = row.getString("state"); boolean started = row.getBoolean("started"), card = "card".equals(entry.getString("method"));
        // Tells the server whether an earlier attempt for this row failed mid-flight; the catch
        // below sets that flag.
        entry.put("firstAttemptInterrupted", row.getBoolean("interrupted"));
        try {
            // Card sales not yet started and not declined send card-start. started=1 stops it from
            // being resent on later runs.
            if (card && !started && !"card-declined".equals(state)) {
                JSONObject response = request("journal", bearer, null, new JSONObject().put("entry", entry).put("event", "card-start"));
                database.execSQL("UPDATE sales SET started=1,fiscal=? WHERE id=?", new Object[]{response.getJSONObject("fiscal").toString(), id});
            }
            // An open card sale is marked synced after card-start without a final event. The state
            // condition skips the row if its state changed meanwhile.
            if ("card-open".equals(state)) { database.execSQL("UPDATE sales SET synced=1 WHERE id=? AND state='card-open'", new Object[]{id}); return; }
            // Non-card sales send cash. A paid card sale sends card-approved. Every other card
            // state sends card-declined.
            String event = !card ? "cash" : "paid".equals(state) ? "card-approved" : "card-declined";
            JSONObject response = request("journal", bearer, null, new JSONObject().put("entry", entry).put("event", event)
                    .put("terminalReference", row.opt("reference")).put("resolvedAt", row.opt("resolvedAt")));
            database.execSQL("UPDATE sales SET synced=1,fiscal=? WHERE id=?", new Object[]{response.getJSONObject("fiscal").toString(), id});
        } catch (IOException e) {
            // Network failures and 5xx replies mark the row interrupted; 4xx replies do not. The
            // exception is rethrown so drain stops.
            if (!(e instanceof RemoteError) || ((RemoteError) e).status >= 500) database.execSQL("UPDATE sales SET interrupted=1 WHERE id=?", new Object[]{id});
            throw e;
        }
    }

    /**
     * Extends IOException, so upload's catch sees it. doWork and upload both branch on status.
     */
    static final class RemoteError extends IOException {
        final int status;
        RemoteError(int status, String message) { super(message); this.status = status; }
    }
}
