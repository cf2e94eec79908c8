/*
 * Exercises SyncManager's change-based sync against the server. Changes built with createChange
 * from model objects go out in batches through applyChanges. checkChanges compares against the
 * returned version, and getAllData plus the parse helpers read the stored rows back into models.
 * The second test checks that every call fails the same way without a valid token.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmevik.clientmanager.sync.SyncManager;
import com.evmevik.clientmanager.utils.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SyncManagerTest extends ServerBackedTest {

    /**
     * Set by each test before apply is used; apply reads both fields.
     */
    private SyncManager sync;
    private String deviceId;

    /**
     * Sends the given changes as one batch for deviceId, and fails the test if onError is called.
     */
    private JSONObject apply(JSONObject... changes) {
        return call(cb -> sync.applyChanges(deviceId, new JSONArray(Arrays.asList(changes)), cb));
    }

    @Test
    public void changesAreAppliedCheckedAndReadBack() throws Exception {
        registerUser();
        sync = new SyncManager(app);
        deviceId = new DeviceManager(app).getDeviceId();

        Client client = new Client();
        client.setName("Анна");
        client.setPhone("89161234567");
        Service service = new Service("Стрижка", "1500 руб.", "Классическая");
        // The last argument is the row id; inserts pass 0.
        JSONObject result = apply(SyncManager.createChange("clients", "insert", SyncManager.clientToJson(client), 0),
                SyncManager.createChange("services", "insert", SyncManager.serviceToJson(service), 0));
        // Both inserts count, and the reply's version marks the resulting state.
        assertEquals(2, result.getInt("applied"));
        int version = result.getInt("version");
        assertTrue(call(cb -> sync.checkChanges(deviceId, 0, cb)).getBoolean("has_changes"));
        // From 0 the server reports changes; from the returned version it has nothing newer.
        assertFalse(call(cb -> sync.checkChanges(deviceId, version, cb)).getBoolean("has_changes"));

        JSONObject data = call(sync::getAllData);
        // The only client, now carrying the id the server gave it.
        Client stored = SyncManager.parseClients(data.getJSONArray("clients")).get(0);
        assertEquals("89161234567", stored.getPhone());
        Service storedService = SyncManager.parseServices(data.getJSONArray("services")).get(0);
        assertEquals("Классическая", storedService.getComment());

        Appointment appointment = new Appointment();
        appointment.setClientId(stored.getId());
        appointment.setAppointmentDate("2026-12-20");
        appointment.setAppointmentTime("10:00");
        appointment.setSendNotification(true);
        // Refers to the stored service by its id, with empty name and price strings and a comment
        // of its own.
        appointment.setServices(Arrays.asList(new ServiceItem(storedService.getId(), "", "", "коротко")));
        stored.setName("Анна П.");
        // An insert and an update in one batch; the update targets the stored client's id.
        apply(SyncManager.createChange("appointments", "insert", SyncManager.appointmentToJson(appointment), 0),
                SyncManager.createChange("clients", "update", SyncManager.clientToJson(stored), stored.getId()));

        data = call(sync::getAllData);
        List<Appointment> appointments = SyncManager.parseAppointments(data.getJSONArray("appointments"));
        // The appointment shows the client's new name from the same batch.
        assertEquals("Анна П.", appointments.get(0).getClientName());
        assertTrue(appointments.get(0).isSendNotification());
        assertEquals("коротко", appointments.get(0).getServices().get(0).getComment());
        // The price comes back from the referenced service, since the item was sent with an empty
        // one.
        assertEquals("1500 руб.", appointments.get(0).getServices().get(0).getPrice());

        // A delete needs only the id, so the data object is empty.
        apply(SyncManager.createChange("appointments", "delete", new JSONObject(), appointments.get(0).getId()));
        data = call(sync::getAllData);
        assertEquals(0, data.getJSONArray("appointments").length());
        // Deleting the appointment leaves its client in place.
        assertEquals("Анна П.", SyncManager.parseClients(data.getJSONArray("clients")).get(0).getName());
        // A client without an avatar may come with "avatar": null.
        assertNull(SyncManager.parseClients(new JSONArray("[{\"name\":\"Вера\",\"avatar\":null}]"))
                .get(0).getAvatarBytes());
    }

    @Test
    public void withoutAValidTokenEveryCallSaysNotAuthorized() {
        sync = new SyncManager(app);
        // No token has been stored yet.
        assertEquals("Не авторизован", outcome(sync::getAllData));
        // A token the server does not know is refused the same way.
        api().saveToken("stale");
        assertEquals("Не авторизован", outcome(sync::getAllData));
        // Any device id gets the same refusal.
        assertEquals("Не авторизован", outcome(cb -> sync.applyChanges("d", new JSONArray(), cb)));
        assertEquals("Не авторизован", outcome(cb -> sync.checkChanges("d", 0, cb)));
    }
}
