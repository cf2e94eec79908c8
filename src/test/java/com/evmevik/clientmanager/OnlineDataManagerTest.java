/*
 * Checks the shared data manager's load and refresh against the server. A listener appends each
 * callback to events, so the tests can assert both which callbacks ran and their order. They then
 * query the loaded clients, services and appointments.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OnlineDataManagerTest extends ServerBackedTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private OnlineDataManager recordingManager() {
        OnlineDataManager dataManager = OnlineDataManager.getInstance(app);
        dataManager.setListener(new OnlineDataManager.DataUpdateListener() {
            @Override
            public void onDataUpdated() {
                events.add("updated");
            }

            @Override
            public void onDataLoaded() {
                events.add("loaded");
            }

            @Override
            public void onSyncError(String error) {
                events.add("error: " + error);
            }
        });
        return dataManager;
    }

    @Test
    public void loadDataParsesAndGroupsByDate() throws Exception {
        registerUser();
        int anna = addClient("Анна", "89161234567");
        int haircut = addService("Стрижка", "1500 руб.");
        int manicure = addService("Маникюр", "1200 руб.");
        addAppointment(anna, "2026-12-20", "10:00", haircut, manicure);
        addAppointment(anna, "2026-12-20", "12:00", manicure);
        addAppointment(anna, "2026-12-21", "09:00", haircut);

        OnlineDataManager dataManager = recordingManager();
        dataManager.loadData();
        // A full load reports two callbacks, updated then loaded.
        await(() -> events.size() == 2);
        assertEquals("[updated, loaded]", events.toString());
        assertTrue(dataManager.isLoaded());
        assertEquals("Анна", dataManager.getClient(anna).getName());
        // Services are looked up by the id as a String; clients are looked up by the int.
        assertEquals("1200 руб.", dataManager.getService(String.valueOf(manicure)).getPrice());
        assertEquals(3, dataManager.getAppointments().size());
        List<Appointment> day = dataManager.getAppointmentsByDate("2026-12-20");
        assertEquals(2, day.size());
        assertEquals("Анна", day.get(0).getClientName());
        // Expects the 10:00 visit first, with its services in the order they were added.
        assertEquals("Маникюр", day.get(0).getServices().get(1).getName());
        assertEquals(1, dataManager.getAppointmentsByDate("2026-12-21").size());
        assertTrue(dataManager.getAppointmentsByDate("2026-12-22").isEmpty());

        addClient("Борис", "89031112233");
        dataManager.refresh();
        // Refresh fires the same pair again, which takes the count from 2 to 4.
        await(() -> events.size() == 4);
        assertEquals(2, dataManager.getClients().size());
    }

    @Test
    public void aFailedLoadReachesOnSyncError() {
        // No user is registered here, so the load fails authorization.
        OnlineDataManager dataManager = recordingManager();
        dataManager.loadData();
        await(() -> !events.isEmpty());
        assertEquals("[error: Не авторизован]", events.toString());
        // After the failure the manager must report neither loading nor loaded.
        assertFalse(dataManager.isLoading());
        assertFalse(dataManager.isLoaded());
    }
}
