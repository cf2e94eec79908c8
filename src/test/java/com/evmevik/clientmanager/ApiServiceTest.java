/*
 * Checks ApiService against the server behind the inherited test helpers, one flow per test:
 * registration and login tokens, the licence status, adding, reading, updating and deleting
 * clients, services and appointments, and how getAllData fills the local cache. call hands a
 * callback to an API method and returns the reply as a JSONObject. outcome returns the message
 * text that a call produced. Inside a test, each step relies on the token and the records that
 * earlier steps left behind, so the order of steps matters.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmevik.clientmanager.api.ApiService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiServiceTest extends ServerBackedTest {

    @Test
    public void registerLoginAndLogout() {
        // registerUser returns the new email and leaves the API logged in, which is why a token
        // and a user containing that email exist right away.
        String email = registerUser();
        String firstToken = api().getToken();
        assertNotNull(firstToken);
        assertTrue(api().getUser().contains(email));
        // A second registration with the same email must be refused with the duplicate-user
        // message.
        assertEquals("Пользователь с таким email уже существует",
                outcome(cb -> api().register(email, "secret1", "Мастер", "89160000000", cb)));

        // One instance is kept for login, logout and saveToken, so the token checks read the state
        // those calls left on it.
        ApiService api = api();
        assertEquals("Неверный email или пароль",
                outcome(cb -> api.login(email, "wrong", api.getDeviceId(), "test", cb)));
        call(cb -> api.login(email, "secret1", api.getDeviceId(), "test", cb));
        String token = api.getToken();
        // A fresh login must issue a new token rather than reuse the one from registration. The
        // new token is kept so it can be replayed after logout.
        assertTrue(!token.equals(firstToken));

        // Logout clears both the stored token and the stored user.
        call(api::logout);
        assertNull(api.getToken());
        assertNull(api.getUser());
        // Putting the pre-logout token back shows that the server no longer accepts it: getClients
        // returns the "not authorised" text in its error field instead of data.
        api.saveToken(token);
        assertEquals("Не авторизован", call(api::getClients).optString("error"));
    }

    @Test
    public void theLicenceStandInNeverGrantsPro() {
        registerUser();
        // The opt defaults (true and -1) are the opposite of the expected values, so a reply that
        // lacks these fields fails the test instead of passing on the default.
        JSONObject status = call(cb -> api().checkProStatus(cb));
        assertFalse(status.optBoolean("is_pro", true));
        assertEquals(0, status.optInt("days_left", -1));
        assertFalse(call(cb -> api().activatePromo("FREE-PRO", api().getDeviceId(), cb)).optBoolean("success"));
    }

    @Test
    public void clientsServicesAndAppointmentsAreAddedListedUpdatedAndDeleted() throws Exception {
        registerUser();
        int client = addClient("Анна", "89161234567");
        int haircut = addService("Стрижка", "1500 руб.");
        int manicure = addService("Маникюр", "1200 руб.");
        // One appointment books two services, which gives two history rows below.
        int appointment = addAppointment(client, "2026-12-20", "10:00", haircut, manicure);

        call(cb -> api().updateClient(jsonOf("id", client, "name", "Анна П.", "phone", "89161234567"), cb));
        call(cb -> api().updateService(jsonOf("id", haircut, "name", "Стрижка", "price", "1700 руб."), cb));
        // Only the id and the new time are sent, yet the read below still shows the client name,
        // so a partial update keeps the other fields.
        call(cb -> api().updateAppointment(jsonOf("id", appointment, "appointment_time", "11:00"), cb));
        // Index 0 can be used because this user has exactly one client, one updated service first
        // in the list, and one appointment.
        assertEquals("Анна П.", call(api()::getClients).getJSONArray("clients").getJSONObject(0).getString("name"));
        assertEquals("1700 руб.", call(api()::getServices).getJSONArray("services").getJSONObject(0).getString("price"));
        JSONObject booked = call(api()::getAppointments).getJSONArray("appointments").getJSONObject(0);
        assertEquals("11:00", booked.getString("appointment_time"));
        // The appointment reports the client's current name, "Анна П.", not the name it had at
        // booking.
        assertEquals("Анна П.", booked.getString("client_name"));

        // History has one row per booked service, so haircut plus manicure gives 2 rows. Row 0
        // already shows 1700, the price after the update.
        JSONArray history = call(cb -> api().getClientHistory(client, cb)).getJSONArray("history");
        assertEquals(2, history.length());
        assertEquals("1700 руб.", history.getJSONObject(0).getString("service_price"));

        assertTrue(call(cb -> api().deleteAppointment(appointment, cb)).getBoolean("success"));
        assertTrue(call(cb -> api().deleteService(manicure, cb)).getBoolean("success"));
        assertTrue(call(cb -> api().deleteClient(client, cb)).getBoolean("success"));
        // Deleting an id that no longer exists reports success false instead of failing.
        assertFalse(call(cb -> api().deleteClient(client, cb)).getBoolean("success"));
        assertEquals(0, call(api()::getClients).getJSONArray("clients").length());
        // Only the manicure was deleted, so the haircut is left: 1 service.
        assertEquals(1, call(api()::getServices).getJSONArray("services").length());
        assertEquals(0, call(api()::getAppointments).getJSONArray("appointments").length());
    }

    @Test
    public void getAllDataFillsTheCacheAndAnErrorLeavesIt() throws Exception {
        ApiService api = api();
        // Before any login the cache already holds an empty clients array, not null.
        JSONObject empty = api.getCache();
        assertEquals(0, empty.getJSONArray("clients").length());
        assertEquals("Не авторизован", outcome(api::getAllData));

        registerUser();
        addClient("Анна", "89161234567");
        // A successful getAllData stores the reply in the cache.
        call(api::getAllData);
        assertEquals("Анна", api.getCache().getJSONArray("clients").getJSONObject(0).getString("name"));
        // After clearAuth the next getAllData fails, but the cache keeps the last good data (1
        // client).
        api.clearAuth();
        assertEquals("Не авторизован", outcome(api::getAllData));
        assertEquals(1, api.getCache().getJSONArray("clients").length());

        // The device id is the same across api() calls.
        assertEquals(api.getDeviceId(), api().getDeviceId());
    }

    /**
     * Builds a JSONObject from alternating key/value arguments. For example, jsonOf("id", 3,
     * "name", "A") gives {"id":3,"name":"A"}. An odd count (index out of bounds), a non-String key
     * (class cast) or a failing put are all rethrown as IllegalArgumentException.
     */
    static JSONObject jsonOf(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            return json;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
