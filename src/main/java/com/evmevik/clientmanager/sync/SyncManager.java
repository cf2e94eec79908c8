/*
 * Talks to the sync server over HTTP and converts between the app's model objects and the JSON the
 * server uses. getAllData, applyChanges and checkChanges each read the saved auth token and fail
 * straight away on the caller's thread when it is missing. Otherwise they run makeRequest on a new
 * background thread and deliver the parsed reply to a callback from that thread. The static
 * helpers build outgoing change records, with createChange wrapping the output of clientToJson,
 * serviceToJson or appointmentToJson. They also turn incoming arrays back into Client, Service and
 * Appointment lists. Holds no data besides the context and the preferences handle.
 */
package com.evmevik.clientmanager.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.evmevik.clientmanager.Appointment;
import com.evmevik.clientmanager.Client;
import com.evmevik.clientmanager.Service;
import com.evmevik.clientmanager.ServiceItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {
    private static final String TAG = "SyncManager";
    // The system property clientmanager.sync.url points the app at another server (a test's stand-in).
    private static final String BASE_URL = System.getProperty("clientmanager.sync.url",
            "https://sync-host.example/api/");

    private Context context;
    /**
     * Same app_prefs file the data manager caches into; only auth_token is read here.
     */
    private SharedPreferences prefs;

    public SyncManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private String getToken() {
        // Returns null when no token has been stored, which every network method treats as not
        // signed in.
        return prefs.getString("auth_token", null);
    }

    /**
     * Sends one request to BASE_URL plus the endpoint, which already carries its query string, and
     * returns the whole response body as text whatever the status code. A non-2xx reply returns
     * the error body so callers can read its error field. Network failures and timeouts throw to
     * the caller.
     */
    private String makeRequest(String endpoint, String method, JSONObject data, boolean needAuth) throws Exception {
        URL url = new URL(BASE_URL + endpoint);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // Both connecting and reading time out after 30 seconds.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);

        // The token goes in the Authorization header as well as in the query string the callers
        // build.
        if (needAuth && getToken() != null) {
            conn.setRequestProperty("Authorization", "Bearer " + getToken());
        }

        // A body is written only for POST or PUT with data; for GET, data is ignored.
        if (data != null && (method.equals("POST") || method.equals("PUT"))) {
            conn.setDoOutput(true);
            byte[] postData = data.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();
        }

        int responseCode = conn.getResponseCode();
        InputStream inputStream;

        if (responseCode >= 200 && responseCode < 300) {
            inputStream = conn.getInputStream();
        } else {
            inputStream = conn.getErrorStream();
        }

        Scanner scanner = new Scanner(inputStream, "UTF-8");
        // The \A delimiter makes the whole stream one token, so next returns the full body; an
        // empty body makes next throw, which callers report as a connection error.
        String response = scanner.useDelimiter("\\A").next();
        scanner.close();
        conn.disconnect();

        return response;
    }

    /**
     * Passes only the data object to onSuccess, unlike the SyncCallback methods that receive the
     * whole reply. A missing token calls onError synchronously before any thread starts.
     */
    public void getAllData(DataCallback callback) {
        String token = getToken();
        if (token == null) {
            callback.onError("Не авторизован");
            return;
        }

        new Thread(() -> {
            try {
                String url = "sync_api.php?action=get_all&token=" + token;
                String response = makeRequest(url, "GET", null, true);

                Log.d(TAG, "getAllData response: " + response);
                JSONObject result = new JSONObject(response);

                // Any reply whose success field is missing or false goes to onError with the
                // server's error text or a default message, HTTP error bodies included.
                if (result.optBoolean("success", false)) {
                    JSONObject data = result.getJSONObject("data");
                    callback.onSuccess(data);
                } else {
                    String error = result.optString("error", "Ошибка загрузки данных");
                    callback.onError(error);
                }
            } catch (Exception e) {
                // Exceptions, including a body that is not JSON, reach the callback prefixed as a
                // connection error.
                Log.e(TAG, "getAllData error: " + e.getMessage());
                callback.onError("Ошибка соединения: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Posts the device id and the change records built with createChange; on success the full
     * reply object is handed to the callback.
     */
    public void applyChanges(String deviceId, JSONArray changes, SyncCallback callback) {
        String token = getToken();
        if (token == null) {
            callback.onError("Не авторизован");
            return;
        }

        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("device_id", deviceId);
                data.put("changes", changes);

                String url = "sync_api.php?action=apply_changes&token=" + token;
                String response = makeRequest(url, "POST", data, true);
                JSONObject result = new JSONObject(response);

                if (result.optBoolean("success", false)) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result.optString("error", "Ошибка применения изменений"));
                }
            } catch (Exception e) {
                Log.e(TAG, "applyChanges error: " + e.getMessage());
                callback.onError("Ошибка соединения: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Sends the device id and the local version number as query parameters; reading anything in
     * the reply beyond success and error is left to the callback.
     */
    public void checkChanges(String deviceId, int localVersion, SyncCallback callback) {
        String token = getToken();
        if (token == null) {
            callback.onError("Не авторизован");
            return;
        }

        new Thread(() -> {
            try {
                String url = "sync_api.php?action=check&token=" + token + "&device_id=" + deviceId + "&version=" + localVersion;
                String response = makeRequest(url, "GET", null, true);
                JSONObject result = new JSONObject(response);

                if (result.optBoolean("success", false)) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result.optString("error", "Ошибка проверки изменений"));
                }
            } catch (Exception e) {
                Log.e(TAG, "checkChanges error: " + e.getMessage());
                callback.onError("Ошибка соединения: " + e.getMessage());
            }
        }).start();
    }

    // Вспомогательные методы для сериализации
    public static JSONObject createChange(String table, String action, JSONObject data, int recordId) throws Exception {
        // Wraps one record for applyChanges; record_id is added only when positive, so passing 0
        // or a negative id leaves the key out.
        JSONObject change = new JSONObject();
        change.put("table", table);
        change.put("action", action);
        change.put("data", data);
        if (recordId > 0) {
            change.put("record_id", recordId);
        }
        return change;
    }

    public static JSONObject clientToJson(Client client) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", client.getId());
        json.put("name", client.getName());
        // Null optional fields are sent as empty strings so these keys are always present.
        json.put("phone", client.getPhone() != null ? client.getPhone() : "");
        json.put("vk", client.getVk() != null ? client.getVk() : "");
        json.put("instagram", client.getInstagram() != null ? client.getInstagram() : "");
        json.put("comment", client.getComment() != null ? client.getComment() : "");

        // Конвертируем аватар в Base64
        if (client.getAvatarBytes() != null && client.getAvatarBytes().length > 0) {
            // Avatar bytes are sent as Base64 text only when present and non-empty; otherwise no
            // avatar key is written.
            String avatarBase64 = Base64.encodeToString(client.getAvatarBytes(), Base64.DEFAULT);
            json.put("avatar", avatarBase64);
        }

        return json;
    }

    public static JSONObject serviceToJson(Service service) throws Exception {
        JSONObject json = new JSONObject();
        try {
            // Service ids are strings in the app; a non-numeric id is sent as 0, e.g. "12" becomes
            // 12 and "abc" becomes 0.
            json.put("id", Integer.parseInt(service.getId()));
        } catch (NumberFormatException e) {
            json.put("id", 0);
        }
        json.put("name", service.getName());
        json.put("price", service.getPrice() != null ? service.getPrice() : "0");
        // The service's comment is sent under the description key, the same key parseServices
        // reads back.
        json.put("description", service.getComment() != null ? service.getComment() : "");
        return json;
    }

    public static JSONObject appointmentToJson(Appointment appointment) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", appointment.getId());
        json.put("client_id", appointment.getClientId());
        // Date and time are sent as stored, with no defaults; only comment and status get
        // fallbacks.
        json.put("appointment_date", appointment.getAppointmentDate());
        json.put("appointment_time", appointment.getAppointmentTime());
        json.put("comment", appointment.getComment() != null ? appointment.getComment() : "");
        json.put("status", appointment.getStatus() != null ? appointment.getStatus() : "scheduled");
        // The boolean becomes 1 or 0, matching the == 1 check used when parsing.
        json.put("send_notification", appointment.isSendNotification() ? 1 : 0);

        JSONArray servicesArray = new JSONArray();
        if (appointment.getServices() != null) {
            // Each service is sent only as service_id and comment; name and price are not
            // included.
            for (ServiceItem service : appointment.getServices()) {
                JSONObject serviceJson = new JSONObject();
                try {
                    serviceJson.put("service_id", Integer.parseInt(service.getId()));
                } catch (NumberFormatException e) {
                    serviceJson.put("service_id", 0);
                }
                serviceJson.put("comment", service.getComment() != null ? service.getComment() : "");
                servicesArray.put(serviceJson);
            }
        }
        // An appointment without services still gets an empty services array.
        json.put("services", servicesArray);
        return json;
    }

    /**
     * One try surrounds the whole loop, so a malformed element stops parsing and the clients read
     * before it are returned; a null array gives an empty list.
     */
    public static List<Client> parseClients(JSONArray clientsArray) {
        List<Client> clients = new ArrayList<>();
        try {
            for (int i = 0; i < clientsArray.length(); i++) {
                JSONObject json = clientsArray.getJSONObject(i);
                Client client = new Client();
                client.setId(json.optInt("id"));
                client.setName(json.optString("name", ""));
                client.setPhone(json.optString("phone", ""));
                client.setVk(json.optString("vk", ""));
                client.setInstagram(json.optString("instagram", ""));
                client.setComment(json.optString("comment", ""));
                client.setAvatarUri(json.optString("avatar_url", ""));

                // Декодируем аватар из Base64
                String avatarBase64 = json.isNull("avatar") ? null : json.optString("avatar", null);
                if (avatarBase64 != null && !avatarBase64.isEmpty()) {
                    try {
                        byte[] avatarBytes = Base64.decode(avatarBase64, Base64.DEFAULT);
                        client.setAvatarBytes(avatarBytes);
                    } catch (Exception e) {
                        Log.e(TAG, "Error decoding avatar: " + e.getMessage());
                    }
                }

                // Every parsed client gets the platform gallery icon as its avatar resource.
                client.setAvatarResId(android.R.drawable.ic_menu_gallery);
                clients.add(client);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseClients error: " + e.getMessage());
        }
        return clients;
    }

    public static List<Service> parseServices(JSONArray servicesArray) {
        List<Service> services = new ArrayList<>();
        try {
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject json = servicesArray.getJSONObject(i);
                Service service = new Service(
                        json.optString("name", ""),
                        json.optString("price", "0"),
                        json.optString("description", "")
                );
                // A missing id becomes "0", as in the data manager's parsing.
                service.setId(String.valueOf(json.optInt("id")));
                services.add(service);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseServices error: " + e.getMessage());
        }
        return services;
    }

    /**
     * Same field mapping and defaults as the data manager's appointment parsing, with the same
     * stop-at-first-error behaviour as parseClients.
     */
    public static List<Appointment> parseAppointments(JSONArray appointmentsArray) {
        List<Appointment> appointments = new ArrayList<>();
        try {
            for (int i = 0; i < appointmentsArray.length(); i++) {
                JSONObject json = appointmentsArray.getJSONObject(i);
                Appointment appointment = new Appointment();
                appointment.setId(json.optInt("id"));
                appointment.setClientId(json.optInt("client_id"));
                appointment.setClientName(json.optString("client_name", ""));
                appointment.setAppointmentDate(json.optString("appointment_date", ""));
                appointment.setAppointmentTime(json.optString("appointment_time", ""));
                appointment.setComment(json.optString("comment", ""));
                appointment.setStatus(json.optString("status", "scheduled"));
                appointment.setSendNotification(json.optInt("send_notification", 0) == 1);

                // Парсим услуги записи
                List<ServiceItem> services = new ArrayList<>();
                JSONArray servicesArray = json.optJSONArray("services");
                if (servicesArray != null) {
                    for (int j = 0; j < servicesArray.length(); j++) {
                        JSONObject serviceJson = servicesArray.getJSONObject(j);
                        // The item comment is read from the service_comment key here.
                        ServiceItem service = new ServiceItem(
                                String.valueOf(serviceJson.optInt("id")),
                                serviceJson.optString("name", ""),
                                serviceJson.optString("price", "0"),
                                serviceJson.optString("service_comment", "")
                        );
                        services.add(service);
                    }
                }
                appointment.setServices(services);
                appointments.add(appointment);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseAppointments error: " + e.getMessage());
        }
        return appointments;
    }

    // Интерфейсы для колбэков
    public interface DataCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    /**
     * Unlike DataCallback, receives the whole reply object, including its success field.
     */
    public interface SyncCallback {
        void onSuccess(JSONObject result);
        void onError(String error);
    }
}
