/*
 * The register's own database. sales journals every sale with its upload and fiscal state, seals
 * keeps the sealed trading days per ledger, and settings holds key/value pairs: the device token,
 * the access snapshot the server installed, the disabled flag, sync-error, last-access-check and
 * the cached PIN hashes and failure counts of the operators. The static helpers take the
 * database, so OfflineRegister and OfflineSync use them inside their own transactions of work.
 */
package cz.welvavik.pos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SQLite database at schema version 1. Instance methods open the database themselves,
 * while the static helpers work on the handle the caller passes in, so they can run inside the
 * caller's transaction.
 */
final class OfflineJournal extends SQLiteOpenHelper {
    /**
     * day() turns each instant into a calendar date in this zone. A sale at 22:30 UTC on a summer
     * evening, two hours ahead, falls on the next local date for seals and daily totals.
     */
    private static final ZoneId TRADING_ZONE = ZoneId.of("Europe/Prague");

    OfflineJournal(Context context) {
        // The application context keeps the helper from holding on to the activity that created
        // it.
        super(context.getApplicationContext(), "welvavik-journal.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // sequence is UNIQUE, so two sales can never share a number. state holds paid, card-open
        // or card-declined. started, synced and interrupted are 0/1 flags that row() turns into
        // booleans.
        database.execSQL("CREATE TABLE sales(id TEXT PRIMARY KEY, sequence INTEGER NOT NULL UNIQUE,"
                + " entry TEXT NOT NULL, state TEXT NOT NULL, started INTEGER NOT NULL DEFAULT 0,"
                + " synced INTEGER NOT NULL DEFAULT 0, interrupted INTEGER NOT NULL DEFAULT 0,"
                + " fiscal TEXT, reference TEXT, resolvedAt TEXT)");
        // At most one seal per day and ledger. record() only checks that a row exists.
        database.execSQL("CREATE TABLE seals(day TEXT NOT NULL, ledger TEXT NOT NULL,"
                + " PRIMARY KEY(day, ledger))");
        database.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    boolean enrolled() {
        // Enrollment means only that a snapshot row exists; its content is not checked.
        return read(getReadableDatabase(), "snapshot") != null;
    }

    String token() {
        return read(getReadableDatabase(), "token");
    }

    void token(String value) {
        put(getWritableDatabase(), "token", value);
    }

    void install(JSONObject snapshot) {
        // Replaces the whole snapshot; nothing from the previous one is kept.
        put(getWritableDatabase(), "snapshot", snapshot.toString());
    }

    static JSONObject current(SQLiteDatabase database) throws JSONException {
        String snapshot = read(database, "snapshot");
        // Null before enrollment. operator() and view() treat a null state as not enrolled.
        return snapshot == null ? null : new JSONObject(snapshot);
    }

    static JSONObject operator(JSONObject state, String id) throws JSONException {
        if (state == null) return null;
        // getJSONArray throws JSONException when the snapshot has no operators array. The scan
        // below returns the first match by id.
        JSONArray operators = state.getJSONArray("operators");
        for (int index = 0; index < operators.length(); index++) {
            if (operators.getJSONObject(index).getString("id").equals(id)) {
                return operators.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * The cached PIN is stored as pinRevision + "/" + hash, so a snapshot with a new pinRevision
     * leaves the operator unverified until the next online unlock.
     */
    static JSONObject verifiedOperator(SQLiteDatabase database, JSONObject state, String id)
            throws JSONException {
        JSONObject operator = operator(state, id);
        if (operator == null) return null;
        String stored = read(database, "pin/" + id);
        // The "/" suffix makes the prefix match exact: with pinRevision "3", a stored "3/…"
        // passes, while "2/…" or "31/…" is rejected.
        return stored != null && stored.startsWith(operator.getString("pinRevision") + "/")
                ? operator : null;
    }

    static byte[] verifyPinValue(String operatorId, String revision, String pin)
            throws GeneralSecurityException {
        // The salt includes the operator id and PIN revision, so the same PIN gives a different
        // hash for each operator and after each revision change.
        byte[] salt = ("welvavik-pin/" + operatorId + "/" + revision)
                .getBytes(StandardCharsets.UTF_8);
        // PBKDF2-HMAC-SHA256 with 120,000 iterations and a 256-bit key, so the result is 32 bytes.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256))
                .getEncoded();
    }

    static void put(SQLiteDatabase database, String key, String value) {
        // key is the primary key, so writing an existing key replaces its value instead of adding
        // a row.
        database.execSQL("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)",
                new Object[]{key, value});
    }

    static String read(SQLiteDatabase database, String key) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE key=?",
                new String[]{key})) {
            // Null both when the key is missing and when its value was stored as null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static long sequence(SQLiteDatabase database) {
        // COALESCE gives 0 on an empty table, so record() numbers the first sale 1.
        try (Cursor cursor = database.rawQuery("SELECT COALESCE(MAX(sequence),0) FROM sales",
                null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Refuses a sale while a card payment is open or once the operator's ledger is sealed for
     * today. Cash is paid at once; card stays card-open until resolveCard.
     */
    JSONObject record(String operator, JSONObject data) throws JSONException {
        SQLiteDatabase database = getWritableDatabase();
        String method = data.getString("method");
        // The method is checked before anything is written, so an invalid request leaves the
        // database untouched.
        if (!method.equals("cash") && !method.equals("card")) {
            throw new IllegalArgumentException("Choose cash or card.");
        }
        // Any open card payment blocks every new sale, which keeps at most one card-open row, as
        // openCard() assumes.
        if (openCard(database) != null) {
            throw new IllegalStateException("Finish the open card payment first.");
        }
        // The same instant feeds the seal check and createdAt, so a sale near midnight is checked
        // and counted on the same day.
        Instant now = Instant.now();
        try (Cursor cursor = database.rawQuery("SELECT 1 FROM seals WHERE day=? AND ledger=?",
                new String[]{day(now), ledger(operator(current(database), operator))})) {
            if (cursor.moveToFirst()) {
                throw new IllegalStateException("This trading day is closed. No more sales today.");
            }
        }
        String id = UUID.randomUUID().toString();
        long sequence = sequence(database) + 1;
        // Round-tripping through a string copies data, so the caller's object is not modified.
        // getLong makes total a required number.
        JSONObject entry = new JSONObject(data.toString())
                .put("id", id)
                .put("operatorId", operator)
                .put("total", data.getLong("total"))
                .put("sequence", sequence)
                .put("createdAt", now.toString());
        // started, synced and interrupted take their default of 0, so every new sale is pending
        // upload.
        database.execSQL("INSERT INTO sales(id,sequence,entry,state) VALUES(?,?,?,?)",
                new Object[]{id, sequence, entry.toString(),
                        method.equals("cash") ? "paid" : "card-open"});
        return row(database, id);
    }

    JSONObject resolveCard(String operator, JSONObject data) throws JSONException {
        SQLiteDatabase database = getWritableDatabase();
        String id = openCard(database);
        if (id == null) throw new IllegalStateException("No card payment is waiting.");
        boolean approved = data.getBoolean("approved");
        // The state guard stops a second update from overwriting an already resolved row. Setting
        // synced=0 queues the resolution for upload, and reference is required only on approval.
        database.execSQL("UPDATE sales SET state=?,reference=?,resolvedAt=?,synced=0"
                        + " WHERE id=? AND state='card-open'",
                new Object[]{approved ? "paid" : "card-declined",
                        approved ? data.getString("reference") : null,
                        Instant.now().toString(), id});
        return row(database, id);
    }

    static String openCard(SQLiteDatabase database) {
        // LIMIT 1 is enough because record() refuses new sales while a card payment is open.
        try (Cursor cursor = database.rawQuery(
                "SELECT id FROM sales WHERE state='card-open' LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static boolean pending(SQLiteDatabase database) {
        // True if any sale still needs uploading or any card payment is unresolved.
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM sales WHERE synced=0 OR state='card-open' LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    JSONObject row(SQLiteDatabase database, String id) throws JSONException {
        // Accepting a null id lets view() pass openCard()'s result straight in.
        if (id == null) return null;
        try (Cursor cursor = database.rawQuery("SELECT entry,state,started,synced,interrupted,"
                + "reference,resolvedAt,fiscal FROM sales WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            return new JSONObject()
                    .put("id", id)
                    .put("entry", new JSONObject(cursor.getString(0)))
                    .put("state", cursor.getString(1))
                    .put("started", cursor.getInt(2) == 1)
                    .put("synced", cursor.getInt(3) == 1)
                    .put("interrupted", cursor.getInt(4) == 1)
                    .put("reference", cursor.getString(5))
                    .put("resolvedAt", cursor.getString(6))
                    .put("fiscal", cursor.isNull(7) ? null : new JSONObject(cursor.getString(7)));
        }
    }

    /**
     * Notes in the receipt's entry who asked for EET follow-up, when, and whether it was a retry,
     * and leaves the receipt unsynced so the next drain uploads the note.
     */
    JSONObject eetFollowup(String operator, String id, boolean retry) throws JSONException {
        SQLiteDatabase database = getWritableDatabase();
        JSONObject row = row(database, id);
        if (row == null) throw new IllegalArgumentException("This receipt is not on this register.");
        // put replaces any earlier followUp note, so only the latest request is kept.
        JSONObject entry = row.getJSONObject("entry").put("followUp", new JSONObject()
                .put("operatorId", operator)
                .put("retry", retry)
                .put("at", Instant.now().toString()));
        database.execSQL("UPDATE sales SET entry=?,synced=0 WHERE id=?",
                new Object[]{entry.toString(), id});
        return row(database, id);
    }

    JSONObject dailyPerformance(String operator) throws JSONException {
        String today = day(Instant.now());
        int count = 0;
        long cash = 0, card = 0;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT entry FROM sales WHERE state='paid' ORDER BY sequence", null)) {
            while (cursor.moveToNext()) {
                JSONObject entry = new JSONObject(cursor.getString(0));
                if (!operator.equals(entry.getString("operatorId"))
                        || !today.equals(day(Instant.parse(entry.getString("createdAt"))))) continue;
                count++;
                // Any method other than cash counts as card. Cash of 2500 and card of 1000 give a
                // total of 3500.
                if (entry.getString("method").equals("cash")) cash += entry.getLong("total");
                else card += entry.getLong("total");
            }
        }
        return new JSONObject().put("date", today).put("operatorId", operator).put("sales", count)
                .put("cash", cash).put("card", card).put("total", cash + card);
    }

    static String day(Instant instant) {
        // The ISO form yyyy-MM-dd, as stored in seals.day.
        return instant.atZone(TRADING_ZONE).toLocalDate().toString();
    }

    static String ledger(JSONObject operator) throws JSONException {
        return operator.getString("ledger");
    }

    JSONObject view(String operator) throws JSONException {
        SQLiteDatabase database = getReadableDatabase();
        JSONObject state = current(database);
        JSONObject view = new JSONObject().put("enrolled", state != null);
        // Before enrollment the view holds only enrolled=false.
        if (state == null) return view;
        JSONArray operators = new JSONArray();
        JSONArray known = state.getJSONArray("operators");
        for (int index = 0; index < known.length(); index++) {
            JSONObject item = known.getJSONObject(index);
            // Only id, name and pinLength are passed on; pinLength defaults to 6 when the snapshot
            // omits it.
            operators.put(new JSONObject().put("id", item.getString("id"))
                    .put("name", item.optString("name"))
                    .put("pinLength", item.optInt("pinLength", 6)));
        }
        String syncError = read(database, "sync-error");
        return view.put("operator", operator)
                .put("operators", operators)
                .put("pending", pending(database))
                .put("syncError", syncError == null || syncError.isEmpty() ? null : syncError)
                .put("disabled", "1".equals(read(database, "disabled")))
                .put("openCard", row(database, openCard(database)));
    }
}
