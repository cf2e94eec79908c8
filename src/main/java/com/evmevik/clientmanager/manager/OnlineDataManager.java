/*
 * Keeps one process-wide in-memory copy of clients, services and appointments fetched from the
 * server, and serves it to screens through getters and a listener. loadData asks ApiService for
 * everything. On a successful reply, parseData rebuilds the lists, the id lookup maps and the
 * per-date grouping. It then writes the raw arrays to SharedPreferences, and the listener gets
 * onDataUpdated followed by onDataLoaded. The isLoading flag blocks overlapping loads, isLoaded
 * records that a parse finished, and refresh clears isLoaded before starting a new load. Getters
 * read whatever the last parse left behind, so they return empty results until one has run.
 */
package com.evmevik.clientmanager.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.evmevik.clientmanager.Appointment;
import com.evmevik.clientmanager.Client;
import com.evmevik.clientmanager.Service;
import com.evmevik.clientmanager.ServiceItem;
import com.evmevik.clientmanager.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDataManager {
    private static final String TAG = "OnlineDataManager";
    /**
     * Single shared instance created lazily by getInstance; every caller gets the same data and
     * the same listener.
     */
    private static OnlineDataManager instance;
    private Context context;
    private ApiService apiService;

    // Данные
    private List<Client> clients = new ArrayList<>();
    private List<Service> services = new ArrayList<>();
    private List<Appointment> appointments = new ArrayList<>();
    /**
     * Appointments keyed by their appointment_date string exactly as the server sent it; rebuilt
     * from appointments after each parse, so it only reflects that list.
     */
    private Map<String, List<Appointment>> appointmentsByDate = new HashMap<>();
    /**
     * Lookup tables filled alongside the lists; clients are keyed by int id, services by the
     * string form of their id, e.g. id 7 is stored under "7".
     */
    private Map<Integer, Client> clientsById = new HashMap<>();
    private Map<String, Service> servicesById = new HashMap<>();

    /**
     * True from the start of a request until success or error resets it; both paths set it back to
     * false so a later loadData can run.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;
    /**
     * Only one listener is held; setting a new one replaces the previous one, and null turns
     * notifications off.
     */
    private DataUpdateListener listener;

    public interface DataUpdateListener {
        void onDataUpdated();
        void onDataLoaded();
        void onSyncError(String error);
    }

    /**
     * synchronized so two first calls cannot create two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized OnlineDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new OnlineDataManager(context);
        }
        return instance;
    }

    private OnlineDataManager(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.apiService = new ApiService(this.context);
    }

    public void setListener(DataUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once while a request is in flight, so repeated calls such as from refresh do not
     * start parallel requests or notify twice.
     */
    public void loadData() {
        if (isLoading) {
            Log.d(TAG, "Already loading...");
            return;
        }

        isLoading = true;
        Log.d(TAG, "Loading data from server...");

        apiService.getAllData(new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Log.d(TAG, "Server response: " + result.toString());

                    // A missing or false success field counts as failure and takes the same
                    // onError path as a transport error.
                    if (result.optBoolean("success", false)) {
                        JSONObject data = result.getJSONObject("data");
                        parseData(data);

                        // Flags are updated before the listener runs, so a listener that checks
                        // isLoaded or calls loadData sees the finished state.
                        isLoaded = true;
                        isLoading = false;

                        Log.d(TAG, "Data loaded: " + clients.size() + " clients, " +
                                services.size() + " services, " + appointments.size() + " appointments");

                        if (listener != null) {
                            listener.onDataUpdated();
                            listener.onDataLoaded();
                        }
                    } else {
                        String error = result.optString("error", "Ошибка загрузки");
                        Log.e(TAG, "Server error: " + error);
                        // Calls this callback's own onError, which clears isLoading and reports
                        // the error to the listener.
                        onError(error);
                    }

                } catch (Exception e) {
                    // Any exception from parseData ends here, including a data field that is
                    // absent or not an object; collections cleared before the failure stay
                    // partially filled and the cache is not written.
                    Log.e(TAG, "Parse error: " + e.getMessage(), e);
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Load error: " + error);
                isLoading = false;
                if (listener != null) {
                    listener.onSyncError(error);
                }
            }
        });
    }

    /**
     * Rebuilds all state from the data object in a fixed order: clients, services, appointments,
     * then the date grouping and the cache. Each section clears its collections first, so an
     * absent array leaves that section empty rather than keeping old entries. A malformed element
     * throws out of the method before the grouping and cache steps run.
     */
    private void parseData(JSONObject data) throws Exception {
        // Парсим клиентов
        clients.clear();
        clientsById.clear();

        JSONArray clientsArray = data.optJSONArray("clients");
        if (clientsArray != null) {
            Log.d(TAG, "Parsing " + clientsArray.length() + " clients");
            for (int i = 0; i < clientsArray.length(); i++) {
                JSONObject json = clientsArray.getJSONObject(i);
                Client client = new Client();
                // optInt gives 0 for a missing or non-numeric id, so such clients all share key 0
                // in clientsById; the later one replaces the earlier in the map while both stay in
                // the list.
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
                        Log.d(TAG, "Avatar decoded for client: " + client.getName() + ", size: " + avatarBytes.length);
                    } catch (Exception e) {
                        // A decode failure is only logged; the client is still added, just without
                        // avatar bytes.
                        Log.e(TAG, "Error decoding avatar: " + e.getMessage());
                    }
                }

                clients.add(client);
                clientsById.put(client.getId(), client);

                Log.d(TAG, "Client: " + client.getName() + " (ID: " + client.getId() + ")");
            }
        } else {
            Log.w(TAG, "No clients array in response");
        }

        // Парсим услуги
        services.clear();
        servicesById.clear();

        JSONArray servicesArray = data.optJSONArray("services");
        if (servicesArray != null) {
            Log.d(TAG, "Parsing " + servicesArray.length() + " services");
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject json = servicesArray.getJSONObject(i);
                Service service = new Service(
                        json.optString("name", ""),
                        json.optString("price", "0"),
                        json.optString("description", "")
                );
                // The numeric id becomes a string key, so a missing id is stored as "0".
                service.setId(String.valueOf(json.optInt("id")));
                services.add(service);
                servicesById.put(service.getId(), service);

                Log.d(TAG, "Service: " + service.getName() + " (ID: " + service.getId() + ")");
            }
        } else {
            Log.w(TAG, "No services array in response");
        }

        // Парсим записи
        appointments.clear();
        JSONArray appointmentsArray = data.optJSONArray("appointments");
        if (appointmentsArray != null) {
            Log.d(TAG, "Parsing " + appointmentsArray.length() + " appointments");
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
                // Only the number 1 turns notifications on; 0, any other value or a missing field
                // gives false.
                appointment.setSendNotification(json.optInt("send_notification", 0) == 1);

                // Парсим услуги записи
                List<ServiceItem> serviceItems = new ArrayList<>();
                // Each appointment gets its own list even when the services array is absent, so it
                // is given an empty list rather than none.
                JSONArray itemsArray = json.optJSONArray("services");
                if (itemsArray != null) {
                    for (int j = 0; j < itemsArray.length(); j++) {
                        JSONObject serviceJson = itemsArray.getJSONObject(j);
                        ServiceItem item = new ServiceItem(
                                String.valueOf(serviceJson.optInt("id")),
                                serviceJson.optString("name", ""),
                                serviceJson.optString("price", "0"),
                                serviceJson.optString("comment", "")
                        );
                        serviceItems.add(item);
                    }
                }
                appointment.setServices(serviceItems);
                appointments.add(appointment);
            }
        }

        // Runs after the appointments list is complete, because the grouping is derived entirely
        // from it.
        groupAppointmentsByDate();
        saveCache(data);
    }

    private void groupAppointmentsByDate() {
        appointmentsByDate.clear();
        for (Appointment appointment : appointments) {
            String date = appointment.getAppointmentDate();
            // Appointments with an empty date stay in the main list but never appear in any date
            // bucket.
            if (date != null && !date.isEmpty()) {
                if (!appointmentsByDate.containsKey(date)) {
                    appointmentsByDate.put(date, new ArrayList<>());
                }
                appointmentsByDate.get(date).add(appointment);
            }
        }
    }

    /**
     * Stores each top-level array as JSON text in app_prefs, the same file SyncManager reads the
     * auth token from, plus the write time in milliseconds. Arrays missing from data keep whatever
     * value was cached before. If a present key is not an array, getJSONArray throws before apply,
     * so nothing from this call is stored.
     */
    private void saveCache(JSONObject data) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (data.has("clients")) {
                editor.putString("cached_clients", data.getJSONArray("clients").toString());
            }
            if (data.has("services")) {
                editor.putString("cached_services", data.getJSONArray("services").toString());
            }
            if (data.has("appointments")) {
                editor.putString("cached_appointments", data.getJSONArray("appointments").toString());
            }
            editor.putLong("cache_time", System.currentTimeMillis());
            // apply writes asynchronously; the method does not wait for the write to finish.
            editor.apply();
            Log.d(TAG, "Cache saved");
        } catch (Exception e) {
            Log.e(TAG, "Save cache error: " + e.getMessage());
        }
    }

    // Геттеры
    public List<Client> getClients() {
        Log.d(TAG, "getClients: " + clients.size() + " clients");
        // Returns a copy of the list, so callers can add or remove entries without changing the
        // manager; the Client objects inside are shared.
        return new ArrayList<>(clients);
    }

    public List<Service> getServices() {
        Log.d(TAG, "getServices: " + services.size() + " services");
        return new ArrayList<>(services);
    }

    public List<Appointment> getAppointments() {
        Log.d(TAG, "getAppointments: " + appointments.size() + " appointments");
        return new ArrayList<>(appointments);
    }

    public List<Appointment> getAppointmentsByDate(String date) {
        // Returns the list stored in the map rather than a copy; a date with no appointments gets
        // a fresh empty list.
        return appointmentsByDate.getOrDefault(date, new ArrayList<>());
    }

    public Client getClient(int clientId) {
        // Returns null when no client with that id was parsed.
        return clientsById.get(clientId);
    }

    public Service getService(String serviceId) {
        return servicesById.get(serviceId);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Clears isLoaded before loading; if a request is already running, loadData returns early and
     * isLoaded stays false until that request succeeds.
     */
    public void refresh() {
        Log.d(TAG, "Refresh called - forcing data reload");
        isLoaded = false;
        loadData();
    }
}
