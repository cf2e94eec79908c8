/*
 * The start screen. Without a stored token it opens RegisterActivity and closes without setting a
 * layout. Otherwise it shows one month at a time: a header row for each date that has
 * appointments, with one row per appointment beneath it. The month field is kept on day 1, so
 * changeMonth moves whole months and showMonth can walk day by day until the month changes. It
 * draws from the held data, then again after each load started here.
 */
package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The start screen. Without a stored token it hands over to RegisterActivity; otherwise it is the
 * calendar: one month, with that month's appointments date by date.
 */
public class MainActivity extends DrawerActivity {

    private OnlineDataManager dataManager;
    private final Calendar month = Calendar.getInstance();
    private TextView monthText;
    private TextView emptyStateText;
    private LinearLayout appointmentsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = OnlineDataManager.getInstance(this);

        // Returning before setContentView means no views or drawer exist on this path, so none of
        // the code below may run.
        if (dataManager.getApiService().getToken() == null) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setupDrawer(R.id.nav_calendar);

        monthText = findViewById(R.id.monthText);
        emptyStateText = findViewById(R.id.emptyStateText);
        appointmentsContainer = findViewById(R.id.appointmentsContainer);
        findViewById(R.id.btnPreviousMonth).setOnClickListener(v -> changeMonth(-1));
        findViewById(R.id.btnNextMonth).setOnClickListener(v -> changeMonth(1));

        // showMonth starts its walk from this date, so from the 15th it would skip the first 14
        // days of the month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        listenToData(this::showMonth);
        showMonth();
        dataManager.loadData();
    }

    private void changeMonth(int delta) {
        month.add(Calendar.MONTH, delta);
        showMonth();
    }

    private void showMonth() {
        // With the Russian locale, LLLL gives the stand-alone month name in lower case, so the
        // first letter is upper-cased; a title starting "март" becomes "Март".
        String title = new SimpleDateFormat("LLLL yyyy", new Locale("ru")).format(month.getTime());
        monthText.setText(title.substring(0, 1).toUpperCase() + title.substring(1));

        appointmentsContainer.removeAllViews();
        SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        Calendar day = (Calendar) month.clone();
        int found = 0;
        // Walks from day 1 until adding a day changes the month, so it visits 28 to 31 days
        // depending on the month.
        while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
            List<Appointment> appointments = dataManager.getAppointmentsByDate(keyFormat.format(day.getTime()));
            if (!appointments.isEmpty()) {
                addRow(dayFormat.format(day.getTime()), true);
                for (Appointment appointment : appointments) {
                    // A row reads as time, client name and the comma-joined service names, such as
                    // "10:00 — <name>: <service>, <service>".
                    addRow(appointment.getAppointmentTime() + " — " + appointment.getClientName()
                            + ": " + ServiceItem.names(appointment.getServices()), false);
                    // found counts appointments, not dates; it alone decides whether the
                    // empty-state text shows.
                    found++;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        emptyStateText.setVisibility(found == 0 ? View.VISIBLE : View.GONE);
    }

    private void addRow(String text, boolean header) {
        TextView row = new TextView(this);
        row.setText(text);
        // Padding is in pixels, not dp; date headers get more top space to separate the days.
        row.setPadding(16, header ? 24 : 8, 16, 8);
        if (header) {
            row.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        appointmentsContainer.addView(row);
    }
}
