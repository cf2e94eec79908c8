package com.evmevik.clientmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.evmevik.clientmanager.stubs.ApiServerStub;
import com.evmevik.clientmanager.sync.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Tests against the API server stand-in, started once in-process; each test registers its own
 * user, so its data starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBackedTest {

    private static ApiServerStub server;
    protected Application app;

    @Before
    public void startServerAndResetDataManager() throws Exception {
        // A run may point the app at a server of its own (-Dclientmanager.api.url=...).
        if (server == null && System.getProperty("clientmanager.api.url") == null) {
            server = ApiServerStub.start("127.0.0.1", 0);
            String base = "http://127.0.0.1:" + server.getPort() + "/api/";
            System.setProperty("clientmanager.api.url", base + "api.php");
            System.setProperty("clientmanager.sync.url", base);
        }
        // The singleton outlives a test's application.
        Field instance = OnlineDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the app as the launcher does: the manifest's launcher intent. */
    protected Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), launcher).setup().get();
    }

    /** Runs the main looper until the value is there (not null, not false). */
    protected static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A callback for ApiService and SyncManager calls alike: it keeps the reply or the error text. */
    protected static class Outcome implements ApiService.ApiCallback, SyncManager.SyncCallback,
            SyncManager.DataCallback {
        private final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(JSONObject response) {
            value.set(response);
        }

        @Override
        public void onError(String error) {
            value.set(String.valueOf(error));
        }
    }

    /** The JSONObject a call reports, or the String its onError gets. */
    protected static Object outcome(Consumer<Outcome> request) {
        Outcome outcome = new Outcome();
        request.accept(outcome);
        return await(outcome.value::get);
    }

    protected static JSONObject call(Consumer<Outcome> request) {
        Object result = outcome(request);
        if (!(result instanceof JSONObject)) throw new AssertionError("onError: " + result);
        return (JSONObject) result;
    }

    protected ApiService api() {
        return new ApiService(app);
    }

    /** Registers a new user through ApiService, which stores the token and the user. */
    protected String registerUser() {
        String email = "m" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        call(cb -> api().register(email, "secret1", "Мастер", "89160000000", cb));
        return email;
    }

    protected int addClient(String name, String phone) throws Exception {
        JSONObject data = new JSONObject().put("name", name).put("phone", phone)
                .put("vk", "").put("instagram", "").put("comment", "");
        return call(cb -> api().addClient(data, cb)).getInt("id");
    }

    protected int addService(String name, String price) throws Exception {
        JSONObject data = new JSONObject().put("name", name).put("price", price).put("description", "");
        return call(cb -> api().addService(data, cb)).getInt("id");
    }

    protected int addAppointment(int clientId, String date, String time, int... serviceIds) throws Exception {
        JSONArray services = new JSONArray();
        for (int id : serviceIds) services.put(new JSONObject().put("service_id", id).put("comment", ""));
        JSONObject data = new JSONObject().put("client_id", clientId).put("appointment_date", date)
                .put("appointment_time", time).put("comment", "").put("services", services);
        return call(cb -> api().addAppointment(data, cb)).getInt("id");
    }

    /** The data manager after a finished load. */
    protected OnlineDataManager loadedData() {
        OnlineDataManager dataManager = OnlineDataManager.getInstance(app);
        dataManager.refresh();
        await(() -> !dataManager.isLoading() && dataManager.isLoaded());
        return dataManager;
    }
}
