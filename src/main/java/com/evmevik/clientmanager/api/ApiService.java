/*
 * Wraps a JSON-over-HTTP backend for an Android client. Each public request method queues a task
 * on one background thread, optionally builds a JSONObject body, sends it through makeRequest and
 * hands the parsed reply back on the main thread through ApiCallback. makeRequest tags every call
 * with an action query parameter, attaches the saved bearer token and returns the raw body, error
 * bodies included. The token, user JSON, device id and a cache of clients, services and
 * appointments share one private SharedPreferences file, so login and register write state that
 * later requests read. Queued requests run strictly in submission order because the executor has a
 * single thread.
 */
package com.evmevik.clientmanager.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns its own executor thread and preferences handle, so callers should share an
 * instance rather than create one per request if they rely on requests running in order.
 */
public class ApiService {

    private static final String TAG = "ApiService";
    // The system property clientmanager.api.url points the app at another server (a test's stand-in).
    private static final String BASE_URL = System.getProperty("clientmanager.api.url",
            "https://clientmanager.example/api/api.php");
    /**
     * Every key used by this class, including the cache and device id, lives in this single file,
     * opened in private mode.
     */
    private static final String PREF_NAME = "app_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER = "user_data";

    /**
     * Kept for the content resolver in getDeviceId and for the main looper that callbacks are
     * posted to.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * A single worker thread means a login queued before getAllData finishes, and saves its token,
     * before getAllData reads it.
     */
    private ExecutorService executor;

    /**
     * Each request method posts exactly one of these per call, always on the main thread. onError
     * receives either the server's error text or an exception message, which may be null.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    /**
     * Opening the preferences and creating the executor here means the object is ready
     * immediately, but the worker thread is never shut down by this class.
     */
    public ApiService(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null until a login or register has saved a token, and again after clearAuth.
     */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a request
     * queued right after sees the new token.
     */
    public void saveToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public void saveUser(String userJson) {
        prefs.edit().putString(KEY_USER, userJson).apply();
    }

    public String getUser() {
        return prefs.getString(KEY_USER, null);
    }

    /**
     * Removes only the token and user. The device id and the cached lists survive a logout.
     */
    public void clearAuth() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply();
    }

    /**
     * The id is resolved once and then persisted, so later calls return the stored value even if
     * ANDROID_ID would change.
     */
    public String getDeviceId() {
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Falls back to a random UUID when the platform gives no ANDROID_ID; because it is
            // saved below, the random value stays stable for this install.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Sends one HTTP request and returns the response body as a string. A non-2xx status is not
     * thrown: its error body is returned like a success, so callers must inspect the parsed JSON.
     */
    private String makeRequest(String action, String method, JSONObject data) throws Exception {
        // The action is appended raw, without encoding, which lets getClientHistory smuggle an
        // extra parameter through it.
        String urlString = BASE_URL + "?action=" + action;

        // Only GET turns data into query parameters. Every GET made from this class passes null
        // data, so for them the URL is just BASE_URL plus the action.
        if (method.equals("GET") && data != null) {
            StringBuilder params = new StringBuilder();
            try {
                // Works on a copy made by a serialize-and-parse round trip, so the caller's object
                // is not touched while its keys are iterated.
                JSONObject dataCopy = new JSONObject(data.toString());
                Iterator<String> keys = dataCopy.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (params.length() > 0) params.append("&");
                    // Only values are URL-encoded, keys are not. For example, a value "a b" under
                    // key q becomes q=a+b.
                    params.append(key).append("=").append(
                            URLEncoder.encode(dataCopy.getString(key), "UTF-8"));
                }
            } catch (Exception e) {}
            if (params.length() > 0) {
                urlString += "&" + params.toString();
            }
        }

        Log.d(TAG, "Request URL: " + urlString);
        Log.d(TAG, "Request method: " + method);
        if (data != null) {
            // Body may contain passwords, so only its size is logged
            Log.d(TAG, "Request data length: " + data.toString().length());
        }

        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // Both limits are 30 seconds: one for opening the connection, one for each read.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);

        String token = getToken();
        // The Authorization header is omitted for a null or empty token, so register and login go
        // out without it on a fresh install.
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }

        // A POST with null data, as logout sends, still enables output but writes no body.
        if (method.equals("POST") || method.equals("PUT")) {
            conn.setDoOutput(true);
            if (data != null) {
                byte[] postData = data.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write(postData);
                os.flush();
                // The body stream must be written and closed before getResponseCode, which is what
                // actually sends the request and waits for the status.
                os.close();
            }
        }

        int responseCode = conn.getResponseCode();
        Log.d(TAG, "Response code: " + responseCode);

        InputStream inputStream;
        // Only 2xx reads the normal stream. Any other status reads the error stream, which
        // HttpURLConnection may return as null when there is no body.
        if (responseCode >= 200 && responseCode < 300) {
            inputStream = conn.getInputStream();
        } else {
            inputStream = conn.getErrorStream();
        }

        // A missing stream is turned into an exception so callers never receive a null string.
        if (inputStream == null) {
            conn.disconnect();
            throw new Exception("Пустой ответ от сервера");
        }

        Scanner scanner = new Scanner(inputStream, "UTF-8");
        String response;
        try {
            if (scanner.hasNext()) {
                // The \A delimiter matches only at the start of input, so a single next() returns
                // the whole stream as one string.
                response = scanner.useDelimiter("\\A").next();
            } else {
                scanner.close();
                conn.disconnect();
                // This throw is caught by the handler just below, which logs it, closes the
                // scanner and connection again and rethrows it to the caller.
                throw new Exception("Пустой ответ от сервера");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading response: " + e.getMessage());
            scanner.close();
            conn.disconnect();
            throw e;
        }
        scanner.close();
        conn.disconnect();

        // Response may contain the auth token, so only its size is logged
        Log.d(TAG, "Response length: " + response.length());
        return response;
    }

    /**
     * A new Handler on the main looper is created per post. Callbacks therefore run on the UI
     * thread even though the request ran on the executor.
     */
    private void postOnMainThread(Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }

    // ======================== АВТОРИЗАЦИЯ ========================

    public void register(String email, String password, String name, String phone, ApiCallback callback) {
        // The request and parsing run on the worker thread. Only the callback is posted back to
        // the main thread.
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("email", email);
                data.put("password", password);
                data.put("name", name);
                data.put("phone", phone);

                String response = makeRequest("register", "POST", data);
                JSONObject result = new JSONObject(response);

                // A reply counts as a failure unless it carries success true. That covers non-2xx
                // bodies, which makeRequest returns rather than throws.
                if (result.optBoolean("success", false)) {
                    // Registration treats the token as optional: when none is returned, nothing is
                    // saved and the user is still reported as registered.
                    String token = result.optString("token", null);
                    if (token != null) {
                        saveToken(token);
                    }
                    if (result.has("user")) {
                        saveUser(result.getJSONObject("user").toString());
                    }
                    postOnMainThread(() -> callback.onSuccess(result));
                } else {
                    String error = result.optString("error", "Ошибка регистрации");
                    postOnMainThread(() -> callback.onError(error));
                }
            } catch (Exception e) {
                Log.e(TAG, "Register error: " + e.getMessage(), e);
                // Network, JSON parse and I/O failures all arrive here. The callback receives only
                // the exception message.
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void login(String email, String password, String deviceId, String deviceName, ApiCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("email", email);
                data.put("password", password);
                data.put("device_id", deviceId);
                data.put("device_name", deviceName);

                String response = makeRequest("login", "POST", data);
                JSONObject result = new JSONObject(response);

                if (result.optBoolean("success", false)) {
                    // Unlike register, login requires a token on success: if it is absent,
                    // getString throws and the caller gets onError even though the server reported
                    // success.
                    String token = result.getString("token");
                    saveToken(token);
                    if (result.has("user")) {
                        saveUser(result.getJSONObject("user").toString());
                    }
                    postOnMainThread(() -> callback.onSuccess(result));
                } else {
                    String error = result.optString("error", "Ошибка входа");
                    postOnMainThread(() -> callback.onError(error));
                }
            } catch (Exception e) {
                Log.e(TAG, "Login error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void logout(ApiCallback callback) {
        executor.execute(() -> {
            try {
                // makeRequest reads the token before clearAuth runs, so the logout request still
                // carries the bearer header.
                String response = makeRequest("logout", "POST", null);
                JSONObject result = new JSONObject(response);
                // The server's success flag is not checked. Local auth is cleared whatever the
                // reply says.
                clearAuth();
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                // Local auth is also cleared when the request or parsing fails, so the user is
                // logged out locally even offline.
                clearAuth();
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void checkProStatus(ApiCallback callback) {
        executor.execute(() -> {
            try {
                // From here on, most methods pass the parsed reply to onSuccess without checking
                // its success flag. The caller must check it.
                String response = makeRequest("check_status", "GET", null);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void activatePromo(String code, String deviceId, ApiCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("device_id", deviceId);

                String response = makeRequest("activate_promo", "POST", data);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ======================== КЛИЕНТЫ ========================

    public void getClients(ApiCallback callback) {
        executor.execute(() -> {
            try {
                String response = makeRequest("get_clients", "GET", null);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "getClients error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void addClient(JSONObject clientData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "addClient called with data: " + clientData.toString());
                // Adds use POST with the full client object as the JSON body. Whatever fields it
                // holds are forwarded unchanged.
                String response = makeRequest("add_client", "POST", clientData);
                Log.d(TAG, "addClient response: " + response);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "addClient error: " + e.getMessage(), e);
                // Unlike most methods, the error text here carries a prefix before the exception
                // message.
                postOnMainThread(() -> callback.onError("Ошибка: " + e.getMessage()));
            }
        });
    }

    public void updateClient(JSONObject clientData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "updateClient called with data: " + clientData.toString());
                // Updates are sent as POST, not PUT, so the PUT branch in makeRequest is not
                // reached from this class.
                String response = makeRequest("update_client", "POST", clientData);
                Log.d(TAG, "updateClient response: " + response);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "updateClient error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError("Ошибка: " + e.getMessage()));
            }
        });
    }

    public void deleteClient(int clientId, ApiCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                // Deletes send only the numeric id in a POST body rather than in the URL.
                data.put("id", clientId);
                String response = makeRequest("delete_client", "POST", data);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "deleteClient error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ======================== УСЛУГИ ========================

    public void getServices(ApiCallback callback) {
        executor.execute(() -> {
            try {
                String response = makeRequest("get_services", "GET", null);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "getServices error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void addService(JSONObject serviceData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "addService: " + serviceData.toString());
                // Shares the same POST pattern as addClient, but the error callback gets the bare
                // exception message.
                String response = makeRequest("add_service", "POST", serviceData);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "addService error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void updateService(JSONObject serviceData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "updateService: " + serviceData.toString());
                String response = makeRequest("update_service", "POST", serviceData);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "updateService error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteService(int serviceId, ApiCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("id", serviceId);
                String response = makeRequest("delete_service", "POST", data);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "deleteService error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ======================== ЗАПИСИ ========================

    public void getAppointments(ApiCallback callback) {
        executor.execute(() -> {
            try {
                String response = makeRequest("get_appointments", "GET", null);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "getAppointments error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void addAppointment(JSONObject appointmentData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "addAppointment: " + appointmentData.toString());
                // The appointment object is sent as-is. Any linking between client and service is
                // left to the fields the caller put in it.
                String response = makeRequest("add_appointment", "POST", appointmentData);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "addAppointment error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void updateAppointment(JSONObject appointmentData, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "updateAppointment: " + appointmentData.toString());
                String response = makeRequest("update_appointment", "POST", appointmentData);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "updateAppointment error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteAppointment(int appointmentId, ApiCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("id", appointmentId);
                String response = makeRequest("delete_appointment", "POST", data);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "deleteAppointment error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getClientHistory(int clientId, ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "getClientHistory: clientId=" + clientId);
                // Passing "get_client_history&client_id=5" as the action yields the query
                // "?action=get_client_history&client_id=5", since makeRequest appends the action
                // unencoded.
                String url = "get_client_history&client_id=" + clientId;
                String response = makeRequest(url, "GET", null);
                JSONObject result = new JSONObject(response);
                postOnMainThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "getClientHistory error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ======================== ВСЕ ДАННЫЕ СРАЗУ ========================

    public void getAllData(ApiCallback callback) {
        executor.execute(() -> {
            try {
                Log.d(TAG, "getAllData called");
                String response = makeRequest("get_all", "GET", null);
                Log.d(TAG, "getAllData response: " + response);
                JSONObject result = new JSONObject(response);

                // As with login, a success reply must contain a data object; if it is missing,
                // getJSONObject throws and onError is called instead.
                if (result.optBoolean("success", false)) {
                    JSONObject data = result.getJSONObject("data");
                    // The cache is written before the callback is posted, so code in onSuccess can
                    // already read it through getCache.
                    saveCache(data);
                    postOnMainThread(() -> callback.onSuccess(result));
                } else {
                    String error = result.optString("error", "Ошибка загрузки данных");
                    postOnMainThread(() -> callback.onError(error));
                }
            } catch (Exception e) {
                Log.e(TAG, "getAllData error: " + e.getMessage(), e);
                postOnMainThread(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ======================== КЭШИРОВАНИЕ ========================

    private void saveCache(JSONObject data) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // If a key is present but not an array, getJSONArray throws before apply, so none of
            // this call's writes are stored.
            if (data.has("clients")) editor.putString("cached_clients", data.getJSONArray("clients").toString());
            if (data.has("services")) editor.putString("cached_services", data.getJSONArray("services").toString());
            if (data.has("appointments")) editor.putString("cached_appointments", data.getJSONArray("appointments").toString());
            editor.putLong("cache_time", System.currentTimeMillis());
            editor.apply();
            Log.d(TAG, "Cache saved");
        } catch (Exception e) {
            Log.e(TAG, "Save cache error: " + e.getMessage());
        }
    }

    /**
     * Always returns all three keys, with an empty array for any list never cached. It returns
     * null only when a stored string fails to parse. cache_time is not consulted.
     */
    public JSONObject getCache() {
        try {
            JSONObject data = new JSONObject();
            String clients = prefs.getString("cached_clients", null);
            String services = prefs.getString("cached_services", null);
            String appointments = prefs.getString("cached_appointments", null);

            if (clients != null) data.put("clients", new JSONArray(clients));
            else data.put("clients", new JSONArray());
            if (services != null) data.put("services", new JSONArray(services));
            else data.put("services", new JSONArray());
            if (appointments != null) data.put("appointments", new JSONArray(appointments));
            else data.put("appointments", new JSONArray());

            return data;
        } catch (Exception e) {
            Log.e(TAG, "Get cache error: " + e.getMessage());
            return null;
        }
    }
}
