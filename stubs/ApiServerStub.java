/*
 * Stand-in for the app's API server (a stub, not the real server, which can't be had here).
 * One small in-memory program on the JDK's com.sun.net.httpserver that answers both endpoints the
 * app calls, /api/api.php (ApiService) and /api/sync_api.php (SyncManager), on one port. Each user
 * registered here has their own clients, services and appointments; nothing is kept on disk.
 * The licence parts always refuse: check_status says is_pro false and activate_promo fails.
 *
 * Start: java -cp <android-all jar, for org.json> stubs/ApiServerStub.java PORT
 * Tests start it in-process with ApiServerStub.start("127.0.0.1", 0).
 */
package com.evmevik.clientmanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Requests run one at a time through the synchronized handle. Register and login on api.php need
 * no token; every other action finds its account by a Bearer header on api.php or a token query
 * parameter on sync_api.php, and gets 401 when that token is missing or unknown. Any exception
 * becomes a 400 reply carrying its message. Ids come from one counter per account, shared by all
 * three tables. Each save or delete raises the account version that check compares with the
 * caller's. Appointment lists add the client's name and each service's name and price when read.
 */
public class ApiServerStub {

    private static final Map<String, String[]> FIELDS = new HashMap<>();
    static {
        FIELDS.put("clients", new String[]{"name", "phone", "vk", "instagram", "comment"});
        FIELDS.put("services", new String[]{"name", "price", "description"});
        FIELDS.put("appointments", new String[]{"client_id", "appointment_date", "appointment_time",
                "comment", "status", "send_notification", "services"});
    }

    /** One registered user and their data. */
    private static class Account {
        JSONObject user;
        String password;
        Map<String, Map<Integer, JSONObject>> tables = new HashMap<>();
        int nextId = 1;
        int version = 0;

        Map<Integer, JSONObject> table(String name) {
            if (!FIELDS.containsKey(name)) throw new IllegalArgumentException("Неизвестная таблица: " + name);
            return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();

    private ApiServerStub(HttpServer server) {
        this.server = server;
    }

    public static ApiServerStub start(String host, int port) throws IOException {
        ApiServerStub stub = new ApiServerStub(HttpServer.create(new InetSocketAddress(host, port), 0));
        stub.server.createContext("/api/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServerStub stub = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in on http://127.0.0.1:" + stub.getPort() + "/api/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject data = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String action = query.getOrDefault("action", "");
            boolean sync = exchange.getRequestURI().getPath().endsWith("/sync_api.php");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = sync ? query.get("token")
                    : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Account account = token == null ? null : accountsByToken.get(token);

            if (!sync && action.equals("register")) {
                reply = register(data);
            } else if (!sync && action.equals("login")) {
                reply = login(data);
            } else if (account == null) {
                code = 401;
                reply = error("Не авторизован");
            } else if (sync) {
                reply = syncAction(account, action, data, query);
            } else {
                reply = apiAction(account, token, action, data, query);
            }
        } catch (Exception e) {
            code = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String required(JSONObject data, String key) {
        String value = data.optString(key, "").trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Не заполнено поле " + key);
        return value;
    }

    private JSONObject register(JSONObject data) throws Exception {
        String email = required(data, "email");
        String password = required(data, "password");
        String name = required(data, "name");
        String phone = required(data, "phone");
        if (accountsByEmail.containsKey(email.toLowerCase())) {
            return error("Пользователь с таким email уже существует");
        }
        Account account = new Account();
        account.password = password;
        account.user = new JSONObject().put("id", accountsByEmail.size() + 1).put("name", name)
                .put("email", email).put("phone", phone).put("is_pro", false);
        accountsByEmail.put(email.toLowerCase(), account);
        return ok().put("token", newToken(account)).put("user", account.user);
    }

    private JSONObject login(JSONObject data) throws Exception {
        Account account = accountsByEmail.get(data.optString("email", "").trim().toLowerCase());
        if (account == null || !account.password.equals(data.optString("password", ""))) {
            return error("Неверный email или пароль");
        }
        return ok().put("token", newToken(account)).put("user", account.user);
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, account);
        return token;
    }

    private JSONObject apiAction(Account account, String token, String action, JSONObject data,
                                 Map<String, String> query) throws Exception {
        switch (action) {
            case "logout":
                accountsByToken.remove(token);
                return ok();
            case "check_status":
                return ok().put("is_pro", false).put("days_left", 0);
            case "activate_promo":
                return error("Промокод недействителен");
            case "get_clients":
                return ok().put("clients", list(account, "clients", "comment"));
            case "get_services":
                return ok().put("services", list(account, "services", "comment"));
            case "get_appointments":
                return ok().put("appointments", list(account, "appointments", "comment"));
            case "get_client_history":
                return ok().put("history", history(account, Integer.parseInt(query.get("client_id"))));
            case "get_all":
                return ok().put("data", all(account, "comment"));
            default:
                String[] parts = action.split("_", 2);
                String table = parts.length == 2 ? parts[1] + "s" : "";
                if (parts[0].equals("add")) return ok().put("id", save(account, table, data, 0));
                if (parts[0].equals("update")) save(account, table, data, data.optInt("id"));
                else if (parts[0].equals("delete")) delete(account, table, data.optInt("id"));
                else return error("Неизвестное действие: " + action);
                return ok();
        }
    }

    private JSONObject syncAction(Account account, String action, JSONObject data,
                                  Map<String, String> query) throws Exception {
        switch (action) {
            case "get_all":
                return ok().put("data", all(account, "service_comment"));
            case "apply_changes":
                JSONArray changes = data.optJSONArray("changes");
                int applied = 0;
                for (int i = 0; changes != null && i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    String table = change.getString("table");
                    JSONObject record = change.optJSONObject("data");
                    if (record == null) record = new JSONObject();
                    int id = change.optInt("record_id", record.optInt("id"));
                    switch (change.getString("action")) {
                        case "insert": save(account, table, record, 0); break;
                        case "update": save(account, table, record, id); break;
                        case "delete": delete(account, table, id); break;
                        default: throw new IllegalArgumentException("Неизвестное действие: " + change.getString("action"));
                    }
                    applied++;
                }
                return ok().put("applied", applied).put("version", account.version);
            case "check":
                int version = Integer.parseInt(query.getOrDefault("version", "0"));
                return ok().put("version", account.version).put("has_changes", account.version > version);
            default:
                return error("Неизвестное действие: " + action);
        }
    }

    /** Inserts (id 0) or updates a record from the request fields; returns its id. */
    private int save(Account account, String table, JSONObject data, int id) throws Exception {
        Map<Integer, JSONObject> records = account.table(table);
        JSONObject record;
        if (id == 0) {
            required(data, table.equals("appointments") ? "appointment_date" : "name");
            record = new JSONObject().put("id", account.nextId++);
            for (String field : FIELDS.get(table)) record.put(field, "");
            if (table.equals("appointments")) {
                record.put("status", "scheduled").put("send_notification", 0).put("services", new JSONArray());
            }
        } else {
            record = records.get(id);
            if (record == null) throw new IllegalArgumentException("Запись не найдена: " + id);
        }
        for (String field : FIELDS.get(table)) {
            if (data.has(field)) record.put(field, data.get(field));
        }
        if (table.equals("clients") && data.has("avatar")) record.put("avatar_url", data.getString("avatar"));
        if (table.equals("appointments") && !account.table("clients").containsKey(record.optInt("client_id"))) {
            throw new IllegalArgumentException("Клиент не найден: " + record.opt("client_id"));
        }
        records.put(record.getInt("id"), record);
        account.version++;
        return record.getInt("id");
    }

    private void delete(Account account, String table, int id) {
        if (account.table(table).remove(id) == null) {
            throw new IllegalArgumentException("Запись не найдена: " + id);
        }
        account.version++;
    }

    private JSONObject all(Account account, String serviceCommentKey) throws Exception {
        return new JSONObject()
                .put("clients", list(account, "clients", serviceCommentKey))
                .put("services", list(account, "services", serviceCommentKey))
                .put("appointments", list(account, "appointments", serviceCommentKey));
    }

    /** A table's records as the app reads them; appointments get their client's name and services. */
    private JSONArray list(Account account, String table, String serviceCommentKey) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject record : account.table(table).values()) {
            JSONObject out = new JSONObject(record.toString());
            if (table.equals("clients") && !out.has("avatar_url")) out.put("avatar_url", "");
            if (table.equals("appointments")) {
                JSONObject client = account.table("clients").get(record.optInt("client_id"));
                out.put("client_name", client != null ? client.optString("name") : "");
                JSONArray services = new JSONArray();
                JSONArray booked = record.optJSONArray("services");
                for (int i = 0; booked != null && i < booked.length(); i++) {
                    JSONObject item = booked.getJSONObject(i);
                    JSONObject service = account.table("services").get(item.optInt("service_id"));
                    services.put(new JSONObject().put("id", item.optInt("service_id"))
                            .put("name", service != null ? service.optString("name") : "")
                            .put("price", service != null ? service.optString("price") : "0")
                            .put(serviceCommentKey, item.optString("comment", "")));
                }
                out.put("services", services);
            }
            array.put(out);
        }
        return array;
    }

    private JSONArray history(Account account, int clientId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray appointments = list(account, "appointments", "comment");
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.optInt("client_id") != clientId) continue;
            JSONArray services = appointment.getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                JSONObject service = services.getJSONObject(j);
                rows.add(new JSONObject().put("appointment_id", appointment.getInt("id"))
                        .put("appointment_date", appointment.optString("appointment_date"))
                        .put("appointment_time", appointment.optString("appointment_time"))
                        .put("service_name", service.optString("name"))
                        .put("service_price", service.optString("price"))
                        .put("service_comment", service.optString("comment")));
            }
        }
        rows.sort((a, b) -> (b.optString("appointment_date") + b.optString("appointment_time"))
                .compareTo(a.optString("appointment_date") + a.optString("appointment_time")));
        return new JSONArray(rows);
    }
}
