/*
 * Runs register commands that arrive as JSON messages against a local journal, one at a time on a
 * single command thread. Background sync happens on a separate network thread. The active operator
 * id is the only in-memory session state. Unlock sets it, lock and access failures clear it, and
 * sale commands require it and recheck it against the stored state. Commands that talk to the
 * server first drain pending sales and refuse to go on while anything is still unsynced. close
 * queues the journal shutdown behind the outstanding commands.
 */
package cz.welvavik.pos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class OfflineRegister {
    /**
     * Receives either a result with a null error, or a null result with a message meant for the
     * user.
     */
    interface Callback { void send(JSONObject result, String error); }

    private final Context context;
    private final OfflineJournal journal;
    /**
     * Commands and the final journal close run in submission order here. The network thread opens
     * its own OfflineJournal instead of sharing journal.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Id of the unlocked operator, or null when the register is locked. It is read and changed
     * inside command tasks.
     */
    private String active;

    OfflineRegister(Context context) {
        this.context = context.getApplicationContext();
        journal = new OfflineJournal(context);
    }

    void command(JSONObject message, String session, Callback callback) {
        commands.execute(() -> {
            try {
                // The callback runs on the command thread, not on the caller's thread.
                callback.send(handle(message, session), null);
            } catch (Exception error) {
                // Network failures become an offline message that reassures the user, while
                // RemoteError keeps the server's own message. A null message falls back to a
                // generic text.
                String text = error instanceof IOException
                    && !(error instanceof OfflineSync.RemoteError)
                    ? "Tillpoint is unreachable. Sales remain saved on this device."
                    : error.getMessage();
                callback.send(null, text == null
                    ? "The register could not complete this action."
                    : text);
            }
        });
    }

    boolean enrolled() {
        return journal.enrolled();
    }

    void wake() {
        wake(false);
    }

    /**
     * Does nothing before enrollment. It schedules a background sync, then drains on the network
     * thread with a fresh journal that try-with-resources closes. Every failure is swallowed,
     * including a rejected task after close, so callers never see sync errors from here.
     */
    private void wake(boolean forceAccessCheck) {
        if (!journal.enrolled()) return;
        try {
            OfflineSync.schedule(context);
            network.execute(() -> {
                try (OfflineJournal sync = new OfflineJournal(context)) {
                    OfflineSync.drain(sync, forceAccessCheck);
                } catch (Exception ignored) {}
            });
        } catch (RuntimeException ignored) {
        }
    }

    private JSONObject handle(JSONObject message, String session) throws Exception {
        String type = message.getString("type");
        JSONObject data = message.optJSONObject("data");
        // Missing or non-object data becomes empty, so a command fails only when it reads a key it
        // requires.
        if (data == null) data = new JSONObject();
        switch (type) {
            case "status":
                return journal.view(active);
            case "enroll": {
                // Enrollment happens once. A token stored by an earlier attempt whose request
                // failed is reused, so retries present the same device token.
                if (journal.enrolled()) throw new IllegalStateException(
                    "This tablet already has a register."
                );
                String deviceToken = journal.token();
                if (deviceToken == null) {
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    StringBuilder hex = new StringBuilder();
                    for (byte item : bytes) {
                        // Masking with 0xff gives 0..255, so each byte yields exactly two hex
                        // digits: 64 characters in all.
                        hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    }
                    deviceToken = hex.toString();
                    journal.token(deviceToken);
                }
                // Enrollment authenticates with the session instead of a device token. The
                // response becomes the register's installed state.
                JSONObject initial = OfflineSync.request(
                    "enroll",
                    null,
                    session,
                    new JSONObject()
                        .put("token", deviceToken)
                        .put("stock", data.optJSONArray("stock"))
                );
                journal.install(initial);
                wake();
                return journal.view(active);
            }
            case "refresh":
                // The server snapshot is requested and installed only once the journal has nothing
                // pending.
                OfflineSync.drain(journal);
                requireDrained();
                try {
                    journal.install(OfflineSync.request(
                        "refresh",
                        journal.token(),
                        null,
                        new JSONObject()
                    ));
                } catch (OfflineSync.RemoteError error) {
                    // A 401 or 403 marks the register disabled and locks it, and unlock refuses
                    // while that flag is set. The error still propagates to the caller.
                    if (error.status == 403 || error.status == 401) {
                        OfflineJournal.put(journal.getWritableDatabase(), "disabled", "1");
                        active = null;
                    }
                    throw error;
                }
                // Reaching this line means the refresh succeeded, so access is re-enabled.
                OfflineJournal.put(journal.getWritableDatabase(), "disabled", "0");
                return journal.view(active);
            case "allocate":
                OfflineSync.drain(journal);
                requireDrained();
                // Sends the journal's current sequence with the requested stock. Unlike enroll, a
                // missing stock array fails here through getJSONArray.
                journal.install(OfflineSync.request(
                    "allocate",
                    journal.token(),
                    session,
                    new JSONObject()
                        .put(
                            "sequence",
                            OfflineJournal.sequence(journal.getReadableDatabase())
                        )
                        .put("stock", data.getJSONArray("stock"))
                ));
                return journal.view(active);
            case "unlock":
            case "activate":
                // activate is unlock with the online PIN check forced.
                unlock(data, type.equals("activate"));
                return journal.view(active);
            case "lock":
                active = null;
                return journal.view(active);
            case "save": {
                requireActive();
                JSONObject saved = journal.record(active, data);
                wake();
                return saved;
            }
            case "resolve": {
                requireActive();
                JSONObject resolved = journal.resolveCard(active, data);
                wake();
                return resolved;
            }
            case "flag-eet": {
                requireActive();
                // The UUID round trip rejects ids that do not parse, and passes a canonical
                // lowercase form on to the journal.
                String id = UUID.fromString(data.getString("id")).toString();
                journal.eetFollowup(active, id, false);
                return journal.view(active);
            }
            case "retry-eet": {
                requireActive();
                String id = UUID.fromString(data.getString("id")).toString();
                // The server can retry only a receipt it already has. If the follow-up row is
                // unsynced, one drain is tried, and the command fails if the row is still unsynced
                // afterwards.
                if (!journal.eetFollowup(active, id, true).getBoolean("synced")) {
                    OfflineSync.drain(journal);
                    if (!journal.row(journal.getReadableDatabase(), id).getBoolean("synced")) {
                        throw new IllegalStateException(
                            "This receipt is still syncing. Try again shortly."
                        );
                    }
                }
                JSONObject receipt = OfflineSync.request(
                    "retry-eet/" + id,
                    journal.token(),
                    null,
                    new JSONObject()
                );
                // The fiscal object returned by the server replaces the stored one, and a
                // background sync is then started.
                journal.getWritableDatabase().execSQL(
                    "UPDATE sales SET fiscal=? WHERE id=?",
                    new Object[]{receipt.getJSONObject("fiscal").toString(), id}
                );
                wake();
                return journal.view(active);
            }
            case "daily-performance":
                requireActive();
                return journal.dailyPerformance(active);
            case "close-day": {
                requireActive();
                // Besides the operator check below, closing needs a fully drained journal.
                OfflineSync.drain(journal);
                requireDrained();
                SQLiteDatabase database = journal.getWritableDatabase();
                JSONObject state = OfflineJournal.current(database);
                JSONObject operator = OfflineJournal.operator(state, active);
                if (operator == null || !operator.getBoolean("canClose")) {
                    throw new IllegalStateException("This operator cannot close the trading day.");
                }
                String date = OfflineJournal.day(Instant.now());
                // The seal row is written locally before either server call, so it stays even if
                // seal or close then fails.
                database.execSQL(
                    "INSERT OR IGNORE INTO seals(day,ledger) VALUES(?,?)",
                    new Object[]{date, OfflineJournal.ledger(operator)}
                );
                // The seal response is not used. Only the close response is returned to the
                // caller.
                OfflineSync.request(
                    "seal",
                    journal.token(),
                    null,
                    new JSONObject()
                        .put("date", date)
                        .put("operatorId", active)
                        .put("snapshotId", state.getString("id"))
                        .put("sequence", OfflineJournal.sequence(database))
                );
                return OfflineSync.request(
                    "close",
                    journal.token(),
                    null,
                    new JSONObject()
                        .put("date", date)
                        .put("operatorId", active)
                        .put("openingCash", data.getInt("openingCash"))
                        .put("countedCash", data.getInt("countedCash"))
                );
            }
            case "sync":
                OfflineSync.drain(journal);
                return journal.view(active);
            case "request-sync":
                // Unlike wake(), this asks drain to force an access check. It returns at once
                // without waiting for the sync.
                wake(true);
                return new JSONObject();
            default:
                throw new IllegalArgumentException("Unknown register command.");
        }
    }

    /**
     * Rechecks the unlocked operator against the current stored state on every call. When
     * verifiedOperator rejects the operator, the register is locked and the caller has to unlock
     * again.
     */
    private void requireActive() throws Exception {
        if (active == null) throw new IllegalStateException("Unlock the register first.");
        SQLiteDatabase database = journal.getReadableDatabase();
        JSONObject state = OfflineJournal.current(database);
        if (OfflineJournal.verifiedOperator(database, state, active) == null) {
            active = null;
            throw new IllegalStateException("Unlock the register with the current PIN.");
        }
    }

    /**
     * Fails while the journal reports anything pending, which covers unsynced sales and unresolved
     * card payments.
     */
    private void requireDrained() {
        if (OfflineJournal.pending(journal.getReadableDatabase())) {
            throw new IllegalStateException(
                "Sync every sale and resolve pending card payments first."
            );
        }
    }

    /**
     * Checks run in a fixed order: operator and PIN shape, the disabled flag, the access window,
     * then the PIN value online or against the cached value. Only a full pass sets active.
     */
    private void unlock(JSONObject data, boolean validateOnline) throws Exception {
        SQLiteDatabase database = journal.getWritableDatabase();
        JSONObject state = OfflineJournal.current(database);
        String operatorId = data.getString("operatorId");
        JSONObject operator = OfflineJournal.operator(state, operatorId);
        String pin = data.getString("pin");
        // An unknown operator and a badly shaped PIN give the same message. pinLength defaults to
        // 6 when the state omits it.
        if (operator == null || !acceptsPin(operator.optInt("pinLength", 6), pin)) {
            throw new IllegalArgumentException("That operator or PIN is incorrect.");
        }
        if ("1".equals(OfflineJournal.read(database, "disabled"))) {
            throw new IllegalStateException("Reconnect to refresh register access.");
        }
        Instant now = Instant.now();
        // The operator of the open card entry may unlock outside the access window.
        String openId = OfflineJournal.openCard(database);
        JSONObject open = journal.row(database, openId);
        boolean closingOnly = open != null
            && operatorId.equals(open.getJSONObject("entry").getString("operatorId"));
        // Outside the closing-only case, now must lie in [issuedAt, expiresAt). A clock set before
        // issuance fails just as an expired grant does.
        if (!closingOnly && (now.isBefore(Instant.parse(state.getString("issuedAt")))
            || !now.isBefore(Instant.parse(state.getString("expiresAt"))))) {
            throw new IllegalStateException(
                "Reconnect to refresh register access and verify the tablet clock."
            );
        }
        String pinKey = "pin/" + operatorId;
        String stored = OfflineJournal.read(database, pinKey);
        String revision = operator.getString("pinRevision");
        byte[] supplied = OfflineJournal.verifyPinValue(operatorId, revision, pin);
        // The server is asked when activation demands it, when nothing is cached, or when the
        // cache belongs to another pinRevision. A rejected request throws before anything is
        // cached, and success caches revision plus "/" plus the Base64 value.
        if (validateOnline || stored == null || !stored.startsWith(revision + "/")) {
            OfflineSync.request(
                "verify-pin",
                journal.token(),
                null,
                new JSONObject().put("operatorId", operatorId).put("pin", pin)
            );
            OfflineJournal.put(
                database,
                pinKey,
                revision + "/" + Base64.getEncoder().encodeToString(supplied)
            );
        } else {
            String failureKey = "failures/" + operatorId;
            String rawFailures = OfflineJournal.read(database, failureKey);
            JSONObject failures = rawFailures == null
                ? new JSONObject()
                : new JSONObject(rawFailures);
            long nowMs = now.toEpochMilli();
            // Failures count only within 15 minutes of the last recorded one. Five failures with
            // the last 10 minutes ago block the unlock, while 20 minutes ago resets the count to
            // 0. A fresh record has no "at", so optLong gives 0 and the count starts at 0.
            int failed = nowMs - failures.optLong("at") < 15 * 60_000L
                ? failures.optInt("count")
                : 0;
            if (failed >= 5) {
                throw new IllegalStateException(
                    "PIN locked. Wait 15 minutes or sign in with your password."
                );
            }
            byte[] saved = Base64.getDecoder().decode(
                stored.substring(revision.length() + 1)
            );
            // isEqual compares without stopping at the first differing byte. Each mismatch stores
            // count+1 with the current time, which restarts the window.
            if (!MessageDigest.isEqual(supplied, saved)) {
                OfflineJournal.put(
                    database,
                    failureKey,
                    new JSONObject().put("count", failed + 1).put("at", nowMs).toString()
                );
                throw new IllegalArgumentException("That operator or PIN is incorrect.");
            }
        }
        // Any successful unlock, online or offline, clears the failure record.
        OfflineJournal.put(database, "failures/" + operatorId, "{}");
        active = operatorId;
    }

    /**
     * Only 4 or 6 digit PINs pass, so any other configured length rejects every PIN. For example,
     * length 6 with "12345" or "12a456" fails.
     */
    static boolean acceptsPin(int length, String pin) {
        return (length == 4 || length == 6)
            && pin.length() == length
            && pin.matches("[0-9]+");
    }

    void close() {
        // The journal close is queued behind pending commands. shutdown lets queued tasks finish,
        // but later command calls are rejected.
        commands.execute(journal::close);
        commands.shutdown();
        network.shutdown();
    }
}
