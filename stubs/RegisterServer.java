/*
 * Stand-in for the register server, which cannot be reached from here: a small working
 * replacement on plain com.sun.net.httpserver, serving the endpoints OfflineSync.request calls
 * under /api/registers/offline/v1/ on a loopback port. It keeps the enrolled device tokens, issues
 * access snapshots from the operators in register-data.json (their PINs stay here), checks PINs,
 * stores journaled sales, answers their fiscal status and closes the day from the sales it holds.
 * EET itself is a plain stand-in: a receipt is pending when journaled and acknowledged on a later
 * lookup. Start: java -cp <org.json> stubs/RegisterServer.java PORT [DATA FILE]
 */
package cz.welvavik.pos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegisterServer {
    private static final String PREFIX = "/api/registers/offline/v1/";
    /** The data file: the manager session cookie and the operators with their PINs. */
    public final JSONObject data;
    /** Enrolled registers by device token: stock, the last snapshot, sales by entry id, seals. */
    public final Map<String, JSONObject> registers = new HashMap<>();
    private final HttpServer server;

    public RegisterServer(int port, Path dataFile) throws Exception {
        data = new JSONObject(Files.readString(dataFile));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RegisterServer server = new RegisterServer(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/register-data.json"));
        System.out.println("Register stand-in on http://127.0.0.1:" + server.port());
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            reply = (path.equals("enroll") ? enroll(exchange, request)
                    : handle(path, register(exchange), request)).toString();
        } catch (Exception error) {
            status = error instanceof Failure ? ((Failure) error).status : 400;
            reply = "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject enroll(HttpExchange exchange, JSONObject request) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains(data.getString("session"))) {
            throw new Failure(403, "Sign in as a manager to enroll this tablet.");
        }
        String token = request.getString("token");
        JSONObject register = registers.get(token);
        if (register == null) {
            registers.put(token, register = new JSONObject()
                    .put("sales", new JSONObject()).put("seals", new JSONObject()));
        }
        return snapshot(register.put("stock", request.optJSONArray("stock")));
    }

    private JSONObject register(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject register = authorization == null || !authorization.startsWith("Bearer ") ? null
                : registers.get(authorization.substring("Bearer ".length()));
        if (register == null) throw new Failure(401, "This register is not enrolled.");
        return register;
    }

    private JSONObject handle(String path, JSONObject register, JSONObject request) throws Exception {
        JSONObject sales = register.getJSONObject("sales");
        switch (path.replaceFirst("/.*", "")) {
            case "refresh": {
                JSONObject last = register.getJSONObject("snapshot");
                if (last.getString("id").equals(request.optString("knownSnapshotId"))
                        && operators().toString().equals(last.getJSONArray("operators").toString())) {
                    return new JSONObject().put("unchanged", true);
                }
                return snapshot(register);
            }
            case "allocate":
                return snapshot(register.put("stock", request.getJSONArray("stock"))
                        .put("sequence", request.getLong("sequence")));
            case "verify-pin": {
                JSONObject operator = operator(request.getString("operatorId"));
                if (operator == null || !operator.getString("pin").equals(request.getString("pin"))) {
                    throw new Failure(403, "That operator or PIN is incorrect.");
                }
                return new JSONObject().put("verified", true);
            }
            case "journal": {
                JSONObject entry = request.getJSONObject("entry");
                String event = request.getString("event");
                JSONObject sale = sales.optJSONObject(entry.getString("id"));
                if (sale == null) sales.put(entry.getString("id"), sale = new JSONObject());
                sale.put("entry", entry).put("event", event)
                        .put("terminalReference", request.opt("terminalReference"))
                        .put("fiscal", new JSONObject().put("status",
                                event.equals("cash") || event.equals("card-approved") ? "pending"
                                : event.equals("card-start") ? "awaiting-payment" : "not-required"));
                return new JSONObject().put("id", entry.getString("id")).put("fiscal", sale.get("fiscal"));
            }
            case "status":
                return fiscal(sales, path);
            case "retry-eet":
                return new JSONObject().put("fiscal", fiscal(sales, path));
            case "seal":
                register.getJSONObject("seals").put(request.getString("date"), request);
                return new JSONObject().put("sealed", request.getString("date"));
            case "close": {
                String date = request.getString("date");
                long cash = 0;
                int count = 0;
                for (Iterator<String> ids = sales.keys(); ids.hasNext(); ) {
                    JSONObject sale = sales.getJSONObject(ids.next()), entry = sale.getJSONObject("entry");
                    if (!date.equals(Instant.parse(entry.getString("createdAt"))
                            .atZone(ZoneId.of("Europe/Prague")).toLocalDate().toString())) continue;
                    if (sale.getString("event").equals("cash")) cash += entry.getLong("total");
                    if (sale.getString("event").matches("cash|card-approved")) count++;
                }
                long expected = request.getLong("openingCash") + cash;
                return new JSONObject().put("date", date).put("sales", count)
                        .put("expectedCash", expected)
                        .put("countedCash", request.getLong("countedCash"))
                        .put("difference", request.getLong("countedCash") - expected);
            }
            default:
                throw new Failure(404, "Unknown register endpoint.");
        }
    }

    /** EET stand-in: a pending receipt is acknowledged on the first lookup after journaling. */
    private static JSONObject fiscal(JSONObject sales, String path) throws Exception {
        JSONObject sale = sales.optJSONObject(path.substring(path.indexOf('/') + 1));
        if (sale == null) throw new Failure(404, "Unknown receipt.");
        JSONObject fiscal = sale.getJSONObject("fiscal");
        if (fiscal.getString("status").equals("pending")) {
            fiscal.put("status", "acknowledged").put("fik", UUID.randomUUID().toString());
        }
        return fiscal;
    }

    private JSONObject snapshot(JSONObject register) throws Exception {
        Instant now = Instant.now();
        JSONObject snapshot = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("issuedAt", now.toString())
                .put("expiresAt", now.plusSeconds(12 * 60 * 60).toString())
                .put("operators", operators())
                .put("stock", register.optJSONArray("stock"));
        register.put("snapshot", snapshot);
        return snapshot;
    }

    /** The operators as registers see them: everything but the PIN. */
    private JSONArray operators() throws Exception {
        JSONArray operators = new JSONArray(), known = data.getJSONArray("operators");
        for (int index = 0; index < known.length(); index++) {
            JSONObject operator = new JSONObject(known.getJSONObject(index).toString());
            operator.put("pinLength", operator.getString("pin").length()).remove("pin");
            operators.put(operator);
        }
        return operators;
    }

    private JSONObject operator(String id) throws Exception {
        JSONArray known = data.getJSONArray("operators");
        for (int index = 0; index < known.length(); index++) {
            if (known.getJSONObject(index).getString("id").equals(id)) return known.getJSONObject(index);
        }
        return null;
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
