/*
 * Tests the local SQLite DatabaseHelper under Robolectric, with a new helper built before each
 * test. Clients and bookings are added through small builders. Every booking falls on DAY and
 * carries the comment "первый визит", so the date queries see all of a test's bookings. Seeded
 * default services are found by name. The tests cover adding, reading, updating and deleting;
 * search; time-slot checks; the fallback for missing service comments; and a failed service
 * replacement.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Every booking uses this date, so the lookups by date return all of a test's appointments.
     */
    private static final String DAY = "2026-12-20";
    private DatabaseHelper db;

    @Before
    public void openDatabase() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private int addClient(String name, String phone) {
        Client client = new Client();
        client.setName(name);
        client.setPhone(phone);
        // addClient returns a long row id, which is cast to int for the getters that take an int
        // id.
        return (int) db.addClient(client);
    }

    private Service defaultService(String name) {
        for (Service service : db.getAllServices()) {
            if (service.getName().equals(name)) return service;
        }
        // Fails the test, naming the service, when a seeded default is not present.
        throw new AssertionError(name);
    }

    private static ServiceItem item(Service service, String comment) {
        // The price is copied from the service, while the comment belongs to this booking only.
        return new ServiceItem(service.getId(), service.getName(), service.getPrice(), comment);
    }

    private long book(int clientId, String time, ServiceItem... services) {
        Appointment appointment = new Appointment();
        appointment.setClientId(clientId);
        appointment.setAppointmentDate(DAY);
        appointment.setAppointmentTime(time);
        appointment.setComment("первый визит");
        // With no services given, the appointment has an empty list; the slot test books such an
        // appointment.
        appointment.setServices(Arrays.asList(services));
        return db.addAppointment(appointment);
    }

    @Test
    public void clientsAreAddedReadUpdatedAndDeleted() {
        int annaId = addClient("Anna Petrova", "+79161234567");
        addClient("Борис", "89031112233");
        assertEquals(2, db.getClientsCount());
        assertEquals(2, db.getAllClients().size());

        Client anna = db.getClient(annaId);
        assertEquals("Anna Petrova", anna.getName());
        anna.setComment("VIP");
        assertEquals(1, db.updateClient(anna));
        assertEquals("VIP", db.getClient(annaId).getComment());

        // A differently formatted number, "+7 (916) 123-45-67", still finds the client stored as
        // "+79161234567".
        assertTrue(db.isClientExists("+7 (916) 123-45-67"));
        assertFalse(db.isClientExists("8 999 000-00-00"));

        db.deleteClient(anna);
        assertEquals(1, db.getClientsCount());
        assertNull(db.getClient(annaId));
    }

    @Test
    public void searchMatchesPartsOfNamePhoneOrDescription() {
        addClient("Anna Petrova", "+79161234567");
        addClient("Борис", "89031112233");
        // The lower-case "anna" matches "Anna Petrova", and "1112" matches the middle of a phone
        // number.
        assertEquals("Anna Petrova", db.searchClients("anna").get(0).getName());
        assertEquals("Борис", db.searchClients("1112").get(0).getName());
        // An empty query returns every client.
        assertEquals(2, db.searchClients("").size());
        assertTrue(db.searchClients("xyz").isEmpty());

        // Descriptions are searched too: "Классич" occurs in two default descriptions.
        List<Service> found = db.searchServices("Классич");
        assertEquals(2, found.size());
        assertEquals("Окрашивание", db.searchServices("Окраш").get(0).getName());
    }

    @Test
    public void servicesStartWithThreeDefaultsAndAreAddedUpdatedAndDeleted() {
        assertEquals(3, db.getServicesCount());
        assertTrue(db.isServiceExists("Стрижка"));
        // The name check is case-sensitive, so "стрижка" is not found.
        assertFalse(db.isServiceExists("стрижка"));

        Service pedicure = new Service("Педикюр", "2000 руб.", "Аппаратный");
        // A successful add sets the service's id, which is used below. Adding the same name again
        // returns -1.
        assertTrue(db.addService(pedicure) != -1);
        assertEquals(-1, db.addService(pedicure));
        assertEquals("Педикюр", db.getService(pedicure.getId()).getName());

        Service changed = new Service("Педикюр", "2500 руб.", "Аппаратный");
        changed.setId(pedicure.getId());
        assertEquals(1, db.updateService(changed));
        assertEquals("2500 руб.", db.getService(pedicure.getId()).getPrice());
        // Three defaults plus the pedicure gives 4.
        assertEquals(4, db.getAllServices().size());

        db.deleteService(changed);
        assertNull(db.getService(pedicure.getId()));
        assertEquals(3, db.getServicesCount());
    }

    @Test
    public void appointmentsAreBookedFoundUpdatedAndDeleted() {
        int clientId = addClient("Анна", "89161234567");
        Service haircut = defaultService("Стрижка");
        Service manicure = defaultService("Маникюр");
        long id = book(clientId, "10:00", item(haircut, "коротко"), item(manicure, "красный"));
        assertTrue(id > 0);
        book(clientId, "09:00", item(manicure, ""));
        assertEquals(2, db.getAppointmentsCount());
        assertEquals(2, db.getAppointmentsWithDetails().size());
        assertEquals(2, db.getAppointmentsByClient(clientId).size());

        // Results are ordered by time, so the 09:00 booking is at index 0 and the two-service
        // 10:00 booking is at index 1.
        Appointment found = db.getAppointmentsByDate(DAY).get(1);
        assertEquals("Анна", found.getClientName());
        assertEquals("первый визит", found.getComment());
        assertEquals(2, found.getServices().size());
        // History has one row per booked service: 2 + 1 = 3.
        assertEquals(3, db.getClientServiceHistory(clientId).size());

        found.setAppointmentTime("12:00");
        found.setServices(Arrays.asList(item(haircut, "коротко")));
        // The time and the service list are replaced together. At 12:00 the booking still sorts
        // after 09:00, so it stays at index 1.
        assertEquals(1, db.updateAppointment(found));
        Appointment updated = db.getAppointmentsByDate(DAY).get(1);
        assertEquals("12:00", updated.getAppointmentTime());
        assertEquals(1, updated.getServices().size());

        assertTrue(db.deleteAppointment((int) id));
        assertEquals(1, db.getAppointmentsCount());
        // Deleting an id that is already gone returns false.
        assertFalse(db.deleteAppointment((int) id));
    }

    @Test
    public void aSlotIsTakenOnlyByTheSameDateAndTime() {
        int clientId = addClient("Анна", "89161234567");
        long id = book(clientId, "10:00", item(defaultService("Стрижка"), ""));
        assertFalse(db.isTimeSlotAvailable(DAY, "10:00"));
        assertTrue(db.isTimeSlotAvailable(DAY, "10:30"));
        // A slot is taken only when both the date and the time match.
        assertTrue(db.isTimeSlotAvailable("2026-12-21", "10:00"));
        db.deleteAppointment((int) id);
        assertTrue(db.isTimeSlotAvailable(DAY, "10:00"));
        // Booking with no services returns -1.
        assertEquals(-1, book(clientId, "11:00"));
    }

    @Test
    public void aMissingServiceCommentFallsBackToTheDescription() {
        int clientId = addClient("Анна", "89161234567");
        // A blank comment ("  ") and a null comment are read back by date as the service
        // description.
        book(clientId, "10:00", item(defaultService("Стрижка"), "  "), item(defaultService("Маникюр"), null));
        for (ServiceItem service : db.getAppointmentsByDate(DAY).get(0).getServices()) {
            assertEquals(service.getName().equals("Стрижка") ? "Классическая стрижка" : "Классический маникюр",
                    service.getComment());
        }
        // History returns the stored "  " as it is and falls back to the description only for
        // null.
        for (ClientServiceHistory history : db.getClientServiceHistory(clientId)) {
            assertEquals(history.getServiceName().equals("Стрижка") ? "  " : "Классический маникюр",
                    history.getServiceComment());
        }
    }

    @Test
    public void aFailedServiceUpdateKeepsTheOldServices() {
        int clientId = addClient("Анна", "89161234567");
        long id = book(clientId, "10:00", item(defaultService("Стрижка"), ""));
        // A null service id makes this item fail.
        ServiceItem broken = new ServiceItem(null, "?", "0", "");
        // The update returns false, and the old single haircut stays in place; the manicure is not
        // added.
        assertFalse(db.updateAppointmentServices((int) id, Arrays.asList(item(defaultService("Маникюр"), ""), broken)));
        List<ServiceItem> kept = db.getAppointmentsByDate(DAY).get(0).getServices();
        assertEquals(1, kept.size());
        assertEquals("Стрижка", kept.get(0).getName());
    }
}
