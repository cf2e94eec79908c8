/*
 * Sums the booked services of four periods: today, yesterday, the week from Monday, and the
 * calendar month. Each period is a start day plus a day count. computeFinance walks those days one
 * by one, asks OnlineDataManager for each date's appointments, and adds up the counts and parsed
 * prices. The screen draws from the data already held, registers showFinance to run after each
 * load, then starts a load.
 */
package com.evmevik.clientmanager;

import android.os.Bundle;
import android.widget.TextView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Earnings for today, yesterday, this week (Monday to Sunday) and this month, summed from the
 * prices of the services of the loaded appointments.
 */
public class FinanceActivity extends DrawerActivity {

    private OnlineDataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance);
        setupDrawer(R.id.nav_finance);

        dataManager = listenToData(this::showFinance);
        showFinance();
        dataManager.loadData();
    }

    private void showFinance() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar numbers Sunday as 1 and Saturday as 7; for a Wednesday (4), (4 + 5) % 7 = 2, so
        // the week starts two days back.
        Calendar weekStart = (Calendar) today.clone();
        // Monday gives 0, Sunday 6.
        weekStart.add(Calendar.DAY_OF_MONTH, -((today.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar monthStart = (Calendar) today.clone();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);

        show(computeFinance(today, 1), R.id.todayAmountText, R.id.todayServicesText);
        show(computeFinance(yesterday, 1), R.id.yesterdayAmountText, R.id.yesterdayServicesText);
        show(computeFinance(weekStart, 7), R.id.weekAmountText, R.id.weekServicesText);
        // The day count comes from the current month's length, for example 29 for February in a
        // leap year, so the walk from day 1 covers exactly that month.
        show(computeFinance(monthStart, today.getActualMaximum(Calendar.DAY_OF_MONTH)),
                R.id.monthAmountText, R.id.monthServicesText);
    }

    /**
     * Sums the appointments of the given number of days from start on; the FinanceData carries
     * the first of them as its date.
     */
    private FinanceData computeFinance(Calendar start, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = (Calendar) start.clone();
        int appointmentsCount = 0;
        int servicesCount = 0;
        double total = 0;
        for (int i = 0; i < days; i++) {
            // Each step formats the current day as a yyyy-MM-dd key and takes that date's
            // appointments from the data manager.
            for (Appointment appointment : dataManager.getAppointmentsByDate(format.format(day.getTime()))) {
                appointmentsCount++;
                // Counts ServiceItems, so a service booked twice in one appointment counts twice.
                servicesCount += appointment.getServices().size();
                // Prices are parsed from their text; an appointment with services of 1500 and 800
                // adds 2300.
                total += ServiceItem.totalPrice(appointment.getServices());
            }
            // Adding a day rolls over the ends of months and years, so a week starting on the 29th
            // carries on into the next month.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The date carried is the first day of the period, not the last day counted.
        return new FinanceData(format.format(start.getTime()), servicesCount, total, appointmentsCount);
    }

    private void show(FinanceData data, int amountViewId, int servicesViewId) {
        ((TextView) findViewById(amountViewId)).setText(
                ServiceItem.formatAmount(data.getTotalAmount()));
        ((TextView) findViewById(servicesViewId)).setText(
                "Услуг: " + data.getServicesCount() + ", записей: " + data.getAppointmentsCount());
    }
}
