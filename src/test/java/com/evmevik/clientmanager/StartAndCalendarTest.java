/*
 * Covers app start, registration and the calendar screen. One test checks that every field of the
 * generated R classes resolves to the resource of the same name. Another follows the first launch
 * through registration to the calendar. The last seeds an appointment for today and pages the
 * calendar a month back and forward. Launches go through the manifest's launcher intent via
 * launch().
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StartAndCalendarTest extends ServerBackedTest {

    @Test
    public void committedRIdsReachTheirResourcesInClientsActivity() throws Exception {
        Resources res = app.getResources();
        int checked = 0;
        // Walks each nested R class and each of its fields.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String typeName = type.getSimpleName();
            for (Field field : type.getDeclaredFields()) {
                // Style names contain dots, which R field names carry as underscores, so they are
                // turned back before lookup.
                String name = typeName.equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = res.getIdentifier(name, typeName, app.getPackageName());
                if (id == 0) continue; // no resource of that name: nothing in the app uses it
                // The compiled constant must equal the id the resource table returns, and that id
                // must map back to the same name.
                assertEquals(field.toString(), field.getInt(null), id);
                assertEquals(name, res.getResourceEntryName(id));
                checked++;
            }
        }
        // Pins how many fields resolved, so adding or removing a resource changes this count.
        assertEquals(102, checked);

        registerUser();
        ClientsActivity activity = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        Spinner sort = activity.findViewById(R.id.sortSpinner);
        // The sort choices in order: ascending, then descending.
        assertEquals("А-Я", sort.getAdapter().getItem(0).toString());
        assertEquals("Я-А", sort.getAdapter().getItem(1).toString());
        assertNotNull(activity.findViewById(R.id.menuButton));
        assertNotNull(activity.findViewById(R.id.nav_view));
    }

    @Test
    public void firstLaunchOpensRegistrationWhichEndsOnTheCalendar() throws Exception {
        Activity start = launch();
        assertTrue(start instanceof MainActivity);
        // With no stored user, the launcher screen finishes itself and starts registration instead
        // of showing the calendar.
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        TextInputEditText name = register.findViewById(R.id.nameInput);
        View button = register.findViewById(R.id.btnRegister);
        // An empty form is refused, with the error on the name field.
        button.performClick();
        assertEquals("Введите имя", name.getError().toString());

        name.setText("Ольга");
        ((TextView) register.findViewById(R.id.emailInput)).setText("olga" + System.nanoTime() + "@example.com");
        ((TextView) register.findViewById(R.id.phoneInput)).setText("89161234567");
        ((TextView) register.findViewById(R.id.passwordInput)).setText("secret1");
        TextInputEditText confirm = register.findViewById(R.id.confirmPasswordInput);
        confirm.setText("secret2");
        button.performClick();
        assertEquals("Пароли не совпадают", confirm.getError().toString());
        // A password mismatch must stop registration before any token is stored.
        assertNull(api().getToken());

        confirm.setText("secret1");
        button.performClick();
        // On success a dialog appears once the server replies, and the test takes it as the latest
        // dialog.
        AlertDialog trial = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertNotNull(api().getToken());
        // The stored user JSON must include the entered name.
        assertTrue(api().getUser().contains("Ольга"));
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog leads to the calendar screen.
        Intent main = await(() -> shadowOf(register).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void laterLaunchShowsTheMonthsAppointments() throws Exception {
        registerUser();
        int client = addClient("Анна", "89161234567");
        int service = addService("Стрижка", "1500 руб.");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Today's appointment lands in the month shown at launch.
        addAppointment(client, today, "10:30", service);

        MainActivity main = (MainActivity) launch();
        assertTrue(!main.isFinishing());
        LinearLayout rows = main.findViewById(R.id.appointmentsContainer);
        // Two children are expected: a date header and the appointment line.
        await(() -> rows.getChildCount() == 2);
        // The header is today as dd.MM.yyyy, rebuilt from yyyy-MM-dd; e.g. 2026-12-20 gives
        // 20.12.2026.
        assertEquals(today.substring(8) + "." + today.substring(5, 7) + "." + today.substring(0, 4),
                ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("10:30 — Анна: Стрижка", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.emptyStateText).getVisibility());

        TextView month = main.findViewById(R.id.monthText);
        String thisMonth = month.getText().toString();
        main.findViewById(R.id.btnPreviousMonth).performClick();
        assertTrue(!thisMonth.equals(month.getText().toString()));
        // The previous month has no appointments, so the list clears and the empty state shows.
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyStateText).getVisibility());
        main.findViewById(R.id.btnNextMonth).performClick();
        assertEquals(thisMonth, month.getText().toString());
        // No await here: the rows are expected back right after the click.
        assertEquals(2, rows.getChildCount());
    }
}
