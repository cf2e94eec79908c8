/*
 * Drives the booking screen through its UI under Robolectric. A user with one client and two
 * services is created on the server, ClientsActivity is opened, and its long-press menu starts
 * ClientRegistrationActivity. The tests then pick a date, a time, services and a comment, and
 * check the result through OnlineDataManager or the server. The second test checks that saving
 * with no service ticked sends nothing.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ClientRegistrationActivityTest extends ServerBackedTest {

    /** Opens the booking screen from the long-press menu of ClientsActivity. */
    private ClientRegistrationActivity openBooking() throws Exception {
        registerUser();
        addClient("Анна", "89161234567");
        addService("Стрижка", "1500 руб.");
        addService("Маникюр", "1200 руб.");
        ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        OnlineDataManager dataManager = OnlineDataManager.getInstance(app);
        // The data manager must finish loading before layout, or the list has no client row to
        // long-press.
        await(dataManager::isLoaded);

        RecyclerView list = clients.findViewById(R.id.clientsRecyclerView);
        // RecyclerView creates its child rows only after measure and layout. The fixed 480×800
        // size makes sure row 0 exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Menu item 2 is the booking entry, as the selected_client_name extra on the started
        // intent shows.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);

        // Robolectric records the started intent instead of launching the activity, so the booking
        // screen is built directly from that intent.
        Intent intent = shadowOf(clients).getNextStartedActivity();
        assertEquals("Анна", intent.getStringExtra("selected_client_name"));
        return Robolectric.buildActivity(ClientRegistrationActivity.class, intent).setup().get();
    }

    @Test
    public void aClientIsBookedForTwoServicesAtTheChosenDateAndTime() throws Exception {
        ClientRegistrationActivity booking = openBooking();
        assertEquals("Анна", ((TextView) booking.findViewById(R.id.clientNameText)).getText().toString());

        booking.findViewById(R.id.selectedDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 means March and is shown as "15.03.2027".
        picker.updateDate(2027, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date listener so the label text is updated before it is
        // read.
        shadowOf(booking.getMainLooper()).idle();
        assertEquals("Дата: 15.03.2027", ((TextView) booking.findViewById(R.id.selectedDateText)).getText().toString());
        ((NumberPicker) booking.findViewById(R.id.hourPicker)).setValue(14);
        ((NumberPicker) booking.findViewById(R.id.minutePicker)).setValue(30);

        LinearLayout services = booking.findViewById(R.id.servicesContainer);
        // There is one checkbox per service, in the server's list order, with the haircut first.
        assertEquals(2, services.getChildCount());
        ((CheckBox) services.getChildAt(0)).setChecked(true);
        ((CheckBox) services.getChildAt(1)).setChecked(true);
        // Both prices are added: 1500 + 1200 = 2700.
        assertEquals("Итого: 2700 руб.", ((TextView) booking.findViewById(R.id.totalPriceText)).getText().toString());
        ((EditText) booking.findViewById(R.id.commentEditText)).setText("Без челки");
        booking.findViewById(R.id.saveButton).performClick();

        OnlineDataManager dataManager = OnlineDataManager.getInstance(app);
        // The supplier yields null while the day has no appointments and the list once the saved
        // booking shows up. await returns that list as day.
        List<Appointment> day = await(() -> dataManager.getAppointmentsByDate("2027-03-15").isEmpty()
                ? null : dataManager.getAppointmentsByDate("2027-03-15"));
        assertTrue(booking.isFinishing());
        assertEquals("Клиент записан", ShadowToast.getTextOfLatestToast());
        Appointment appointment = day.get(0);
        // The hour picker at 14 and the minute picker at 30 are saved as "14:30".
        assertEquals("14:30", appointment.getAppointmentTime());
        assertEquals("Анна", appointment.getClientName());
        assertEquals("Без челки", appointment.getComment());
        assertEquals(2, appointment.getServices().size());
        // Services keep the order they were ticked in, so the manicure is second.
        assertEquals("Маникюр", appointment.getServices().get(1).getName());
    }

    @Test
    public void withNoServiceTickedNothingIsSent() throws Exception {
        ClientRegistrationActivity booking = openBooking();
        booking.findViewById(R.id.saveButton).performClick();
        assertEquals("Выберите хотя бы одну услугу", ShadowToast.getTextOfLatestToast());
        assertFalse(booking.isFinishing());
        // The server has no appointments, which shows the refused save never reached it.
        assertEquals(0, call(api()::getAppointments).getJSONArray("appointments").length());
    }
}
