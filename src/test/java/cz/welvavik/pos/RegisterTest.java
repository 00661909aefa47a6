/*
 * Robolectric tests of OfflineRegister's command handling against RegisterServer running on a
 * loopback port. start() prepares WorkManager, starts the server on a free port and points the
 * welvavik.server system property at it, then opens a register and a journal on the application
 * context. run() sends one command as the page would, with a manager session cookie, and waits for
 * the callback. Tests stage failures by editing the server's registers and data maps directly, or
 * by pointing the property at port 1. stop() closes the register and journal before stopping the
 * server.
 */
package cz.welvavik.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.welvavik.pos.stubs.RegisterServer;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The server accepts enroll only when the Cookie header contains the session value from its
     * data file. Every other endpoint checks the bearer device token instead.
     */
    static final String SESSION = "welvavik-session=manager-on-duty";
    Context context = RuntimeEnvironment.getApplication();
    RegisterServer server;
    OfflineRegister register;
    OfflineJournal journal;

    @Before
    public void start() throws Exception {
        Host.startWorkManager();
        // Port 0 lets the system pick a free port, and port() reads it back for the property
        // below.
        server = new RegisterServer(0, Path.of("stubs/register-data.json"));
        // Some tests later point this at port 1 to make the server unreachable and then set it
        // back.
        System.setProperty("welvavik.server", "http://127.0.0.1:" + server.port());
        register = new OfflineRegister(context);
        journal = new OfflineJournal(context);
    }

    @After
    public void stop() {
        register.close();
        journal.close();
        server.stop();
    }

    /** Runs one command as the page sends it; an error comes back as its message. */
    Object run(String type, Object... pairs) throws Exception {
        JSONObject data = new JSONObject();
        // The pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        register.command(new JSONObject().put("type", type).put("data", data), SESSION,
                (result, error) -> answer.complete(error == null ? result : error));
        // If the callback never fires, get throws TimeoutException after 20 seconds instead of
        // hanging the test.
        return answer.get(20, TimeUnit.SECONDS);
    }

    JSONObject ok(String type, Object... pairs) throws Exception {
        Object result = run(type, pairs);
        if (!(result instanceof JSONObject)) throw new AssertionError(type + ": " + result);
        return (JSONObject) result;
    }

    void enrollAndUnlock() throws Exception {
        // Enrolls with 40 of one SKU and unlocks the operator that the later close-day test relies
        // on being allowed to close. The other operator is refused there.
        ok("enroll", "stock", new JSONArray().put(new JSONObject().put("sku", "rohlik").put("count", 40)));
        ok("unlock", "operatorId", "anna", "pin", "123456");
    }

    JSONObject sale(String method, int total) throws Exception {
        return ok("save", "method", method, "total", total);
    }

    JSONObject serverRegister() {
        // Each test starts a new server and enrolls once, so the map's single value is this
        // tablet's register.
        return server.registers.values().iterator().next();
    }

    @Test
    public void enrollRetriesWithTheSameTokenAndOnlyOnce() throws Exception {
        CompletableFuture<String> refused = new CompletableFuture<>();
        // The guest cookie lacks the session value, so the server answers 403 and its message
        // reaches the callback unchanged.
        register.command(new JSONObject().put("type", "enroll"), "welvavik-session=guest",
                (result, error) -> refused.complete(error));
        assertEquals("Sign in as a manager to enroll this tablet.", refused.get(20, TimeUnit.SECONDS));
        // The device token already exists after the refused enroll, and the later successful
        // enroll must reuse it as the server's map key.
        String token = journal.token();
        assertEquals(64, token.length());
        JSONObject view = ok("enroll");
        assertTrue(view.getBoolean("enrolled"));
        assertEquals(2, view.getJSONArray("operators").length());
        assertEquals(token, server.registers.keySet().iterator().next());
        // The server would accept a repeat enroll for a known token and just reuse that register.
        // So this refusal comes from the register itself.
        assertEquals("This tablet already has a register.", run("enroll"));
    }

    @Test
    public void refreshDisablesOnRevokedAccessUntilAGoodRefresh() throws Exception {
        enrollAndUnlock();
        assertEquals("anna", ok("status").getString("operator"));
        // Removing the token makes every bearer call answer 401, so refresh fails, the register
        // turns disabled and the operator is signed out.
        JSONObject revoked = server.registers.remove(journal.token());
        assertTrue(run("refresh") instanceof String);
        JSONObject view = ok("status");
        assertTrue(view.getBoolean("disabled"));
        assertFalse(view.has("operator"));
        assertEquals("Reconnect to refresh register access.", run("unlock", "operatorId", "anna", "pin", "123456"));
        server.registers.put(journal.token(), revoked);
        // Putting the same register object back restores access, and a successful refresh clears
        // the disabled flag.
        assertFalse(ok("refresh").getBoolean("disabled"));
        ok("unlock", "operatorId", "anna", "pin", "123456");
    }

    @Test
    public void allocateSendsSequenceAndStock() throws Exception {
        enrollAndUnlock();
        sale("cash", 30);
        ok("sync");
        ok("allocate", "stock", new JSONArray().put(new JSONObject().put("sku", "chleba").put("count", 5)));
        // After one synced sale, allocate sends sequence 1, and the server stores the sequence it
        // is given.
        assertEquals(1, serverRegister().getLong("sequence"));
        assertEquals("chleba", OfflineJournal.current(journal.getReadableDatabase())
                .getJSONArray("stock").getJSONObject(0).getString("sku"));
        // A missing stock key surfaces as the JSON library's own message.
        assertEquals("No value for stock", run("allocate"));
    }

    @Test
    public void unlockOnlineThenOfflineLocksAfterFiveFailures() throws Exception {
        enrollAndUnlock();
        ok("lock");
        assertEquals("Unlock the register first.", run("save", "method", "cash", "total", 1));
        System.setProperty("welvavik.server", "http://127.0.0.1:1");
        // With the server unreachable, the correct PIN still unlocks offline.
        assertEquals("anna", ok("unlock", "operatorId", "anna", "pin", "123456").getString("operator"));
        assertEquals("That operator or PIN is incorrect.", run("unlock", "operatorId", "anna", "pin", "12345"));
        for (int i = 0; i < 5; i++) {
            assertEquals("That operator or PIN is incorrect.", run("unlock", "operatorId", "anna", "pin", "654321"));
        }
        // After the wrong attempts above, even the correct PIN is refused.
        assertEquals("PIN locked. Wait 15 minutes or sign in with your password.",
                run("unlock", "operatorId", "anna", "pin", "123456"));
        // Activate needs the server, so while it is unreachable it answers with the unreachable
        // message.
        assertEquals("Tillpoint is unreachable. Sales remain saved on this device.",
                run("activate", "operatorId", "anna", "pin", "123456"));
    }

    @Test
    public void newPinRevisionLocksTheNextSale() throws Exception {
        enrollAndUnlock();
        // Changing the PIN revision changes the server's operators output, so refresh no longer
        // answers unchanged and delivers a new snapshot.
        server.data.getJSONArray("operators").getJSONObject(0).put("pinRevision", "2").put("pin", "111111");
        ok("refresh");
        // The next sale is refused and the operator is signed out. Only the new PIN unlocks after
        // that.
        assertEquals("Unlock the register with the current PIN.", run("save", "method", "cash", "total", 10));
        assertFalse(ok("status").has("operator"));
        assertEquals("That operator or PIN is incorrect.", run("unlock", "operatorId", "anna", "pin", "123456"));
        ok("unlock", "operatorId", "anna", "pin", "111111");
        assertEquals("paid", sale("cash", 10).getString("state"));
    }

    @Test
    public void cashAndCardSales() throws Exception {
        enrollAndUnlock();
        assertEquals("paid", sale("cash", 120).getString("state"));
        // A card sale stays card-open and is reported as openCard until it is resolved. No other
        // sale can start while it is open.
        JSONObject card = sale("card", 80);
        assertEquals("card-open", card.getString("state"));
        assertEquals(card.getString("id"), ok("status").getJSONObject("openCard").getString("id"));
        assertEquals("Finish the open card payment first.", run("save", "method", "cash", "total", 5));
        JSONObject approved = ok("resolve", "approved", true, "reference", "T-1001");
        assertEquals("paid", approved.getString("state"));
        assertEquals("T-1001", approved.getString("reference"));
        sale("card", 60);
        // A declined card leaves nothing waiting, so the next resolve is refused.
        assertEquals("card-declined", ok("resolve", "approved", false).getString("state"));
        assertEquals("No card payment is waiting.", run("resolve", "approved", true));
        assertEquals("Choose cash or card.", run("save", "method", "voucher", "total", 5));
    }

    @Test
    public void syncUploadsInSequenceAndKeepsTheRestOnError() throws Exception {
        enrollAndUnlock();
        sale("cash", 10);
        sale("card", 20);
        ok("resolve", "approved", true, "reference", "T-7");
        sale("cash", 30);
        assertFalse(ok("sync").getBoolean("pending"));
        // This is the server's live object, so the later background upload shows up here without
        // fetching it again.
        JSONObject sales = serverRegister().getJSONObject("sales");
        assertEquals(3, sales.length());
        JSONObject revoked = server.registers.remove(journal.token());
        // This sale is saved while the token is revoked. Its sync fails, and the same message is
        // kept as syncError.
        sale("cash", 40);
        assertEquals(run("sync"), ok("status").getString("syncError"));
        assertTrue(ok("status").getBoolean("pending"));
        server.registers.put(journal.token(), revoked);
        // request-sync answers an empty object at once. The upload happens in the background until
        // the journal has nothing pending.
        assertEquals(0, ok("request-sync").length());
        Host.until(() -> !OfflineJournal.pending(journal.getReadableDatabase()));
        assertFalse(ok("status").getBoolean("pending"));
        assertFalse(ok("status").has("syncError"));
        // Android's JSONObject keeps insertion order, so the keys run in upload order. Sequences 1
        // to 4 show that the sales were sent in sequence, including the one retried after the
        // error.
        Iterator<String> ids = sales.keys();
        for (int sequence = 1; sequence <= 4; sequence++) {
            assertEquals(sequence, sales.getJSONObject(ids.next()).getJSONObject("entry").getInt("sequence"));
        }
    }

    @Test
    public void cardSaleUploadsStartThenApproval() throws Exception {
        enrollAndUnlock();
        String id = sale("card", 20).getString("id");
        ok("sync");
        // A card sale synced before approval is marked started and synced, and the server holds it
        // as card-start.
        JSONObject started = journal.row(journal.getReadableDatabase(), id);
        assertTrue(started.getBoolean("started") && started.getBoolean("synced"));
        assertEquals("card-start", serverRegister().getJSONObject("sales").getJSONObject(id).getString("event"));
        ok("resolve", "approved", true, "reference", "T-9");
        // The approval is uploaded under the same entry id. The server overwrites the event and
        // stores the terminal reference.
        ok("sync");
        JSONObject sale = serverRegister().getJSONObject("sales").getJSONObject(id);
        assertEquals("card-approved", sale.getString("event"));
        assertEquals("T-9", sale.getString("terminalReference"));
    }

    @Test
    public void eetFollowUpAndRetry() throws Exception {
        enrollAndUnlock();
        String id = sale("cash", 50).getString("id");
        ok("sync");
        // The id is parsed as a UUID, as the message for "42" shows, so an upper-case id still
        // finds the lower-case row.
        ok("flag-eet", "id", id.toUpperCase());
        ok("sync");
        JSONObject sent = serverRegister().getJSONObject("sales").getJSONObject(id);
        assertFalse(sent.getJSONObject("entry").getJSONObject("followUp").getBoolean("retry"));
        JSONObject flagged = journal.row(journal.getReadableDatabase(), id);
        assertFalse(flagged.getJSONObject("entry").getJSONObject("followUp").getBoolean("retry"));
        // The server acknowledges a pending receipt on its first lookup. After the retry, the
        // server's entry has retry set and the local fiscal status is acknowledged.
        ok("retry-eet", "id", id);
        sent = serverRegister().getJSONObject("sales").getJSONObject(id);
        assertTrue(sent.getJSONObject("entry").getJSONObject("followUp").getBoolean("retry"));
        JSONObject fiscal = journal.row(journal.getReadableDatabase(), id).getJSONObject("fiscal");
        assertEquals("acknowledged", fiscal.getString("status"));
        // A well-formed UUID that is not in the journal is refused locally.
        assertEquals("This receipt is not on this register.", run("flag-eet", "id", "00000000-0000-4000-8000-000000000000"));
        assertEquals("Invalid UUID string: 42", run("retry-eet", "id", "42"));
    }

    @Test
    public void dailyPerformanceTotalsTheOperatorsPaidSales() throws Exception {
        enrollAndUnlock();
        sale("cash", 100);
        sale("card", 40);
        ok("resolve", "approved", true, "reference", "T-2");
        sale("card", 999);
        ok("resolve", "approved", false);
        // Only paid sales count: 100 in cash plus the approved 40 card sale gives 2 sales, cash
        // 100 and total 140. The declined 999 is left out.
        JSONObject day = ok("daily-performance");
        assertEquals(2, day.getInt("sales"));
        assertEquals(100, day.getLong("cash"));
        assertEquals(140, day.getLong("total"));
        ok("unlock", "operatorId", "petr", "pin", "2468");
        // Totals are per operator, so the second operator starts at zero.
        assertEquals(0, ok("daily-performance").getInt("sales"));
    }

    @Test
    public void closeDaySealsAndReturnsTheServersClose() throws Exception {
        enrollAndUnlock();
        sale("cash", 250);
        sale("card", 10);
        // The 10 card sale is still unresolved, so closing the day is refused.
        assertEquals("Sync every sale and resolve pending card payments first.",
                run("close-day", "openingCash", 1000, "countedCash", 1250));
        ok("resolve", "approved", true, "reference", "T-3");
        ok("unlock", "operatorId", "petr", "pin", "2468");
        assertEquals("This operator cannot close the trading day.",
                run("close-day", "openingCash", 1000, "countedCash", 1250));
        ok("unlock", "operatorId", "anna", "pin", "123456");
        // The server sums the cash sales it holds for that date: 1000 opening plus 250 cash is
        // 1250 expected. The card sale is not cash, and 1240 counted gives a difference of -10.
        JSONObject close = ok("close-day", "openingCash", 1000, "countedCash", 1240);
        assertEquals(1250, close.getLong("expectedCash"));
        assertEquals(-10, close.getLong("difference"));
        assertNotNull(serverRegister().getJSONObject("seals").getJSONObject(close.getString("date")));
        // Once the day is sealed, any further sale is refused for that day.
        assertEquals("This trading day is closed. No more sales today.", run("save", "method", "cash", "total", 5));
    }
    @Test
    public void workerSyncsOnceTheNetworkIsValidated() throws Exception {
        enrollAndUnlock();
        // The sale is saved while the server is unreachable, and the wait below lasts until the
        // failed sync records its error.
        System.setProperty("welvavik.server", "http://127.0.0.1:1");
        String id = sale("cash", 15).getString("id");
        Host.until(() -> ok("status").has("syncError"));
        System.setProperty("welvavik.server", "http://127.0.0.1:" + server.port());
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The shadowed active network now reports internet and validated capabilities. After that
        // the background worker uploads the sale, and its unique work ends as succeeded.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        Host.until(() -> journal.row(journal.getReadableDatabase(), id).getBoolean("synced"));
        Host.until(() -> WorkManager.getInstance(context).getWorkInfosForUniqueWork("welvavik-register-sync")
                .get().get(0).getState() == WorkInfo.State.SUCCEEDED);
    }
}
