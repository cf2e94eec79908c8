/*
 * Robolectric tests of the screens reached from the navigation drawer, run against the server the
 * base class points the app at. Each data test first registers a fresh user and seeds clients,
 * services and appointments through the API helpers. It then builds the activity and waits with
 * await until the asynchronous load has filled the views. The finance checks depend on today's
 * date. The drawer test walks every menu item in turn, building each next screen from the intent
 * the previous one started.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

public class DrawerScreensTest extends ServerBackedTest {

    /**
     * Reads a TextView's current text by id; it throws a ClassCastException if the view is not a
     * TextView, and a NullPointerException if the layout lacks that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the yyyy-MM-dd form the appointment helpers take, e.g. 5 March 2026 becomes
     * "2026-03-05"; Locale.US keeps the digits ASCII whatever the default locale is.
     */
    private static String day(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    @Test
    public void financeSumsTodayYesterdayTheWeekAndTheMonth() throws Exception {
        registerUser();
        int client = addClient("Анна", "89161234567");
        int haircut = addService("Стрижка", "1500 руб.");
        // Spaces group the thousands and a comma marks the decimals, so the sums below count this
        // as 1200.5, and today's two services make 1500 + 1200.5 = 2700.5.
        int manicure = addService("Маникюр", "1 200,50 руб.");
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        addAppointment(client, day(today), "10:00", haircut, manicure);
        addAppointment(client, day(yesterday), "10:00", haircut);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // A year back lies outside every period the screen shows, so this appointment must add to
        // none of the sums.
        addAppointment(client, day(lastYear), "10:00", haircut);

        FinanceActivity finance = Robolectric.buildActivity(FinanceActivity.class).setup().get();
        // The decimal separator depends on the formatting locale, so both forms are accepted, and
        // the one actually shown is reused below.
        await(() -> text(finance, R.id.todayAmountText).equals("2700,5 руб.")
                || text(finance, R.id.todayAmountText).equals("2700.5 руб."));
        // Index 4 of "2700,5 руб." is the separator, ',' or '.'.
        String decimal = text(finance, R.id.todayAmountText).substring(4, 5);
        assertEquals("Услуг: 2, записей: 1", text(finance, R.id.todayServicesText));
        assertEquals("1500 руб.", text(finance, R.id.yesterdayAmountText));
        assertEquals("Услуг: 1, записей: 1", text(finance, R.id.yesterdayServicesText));
        // The week is taken to start on Monday. Unless today is Monday, yesterday's 1500 joins
        // today's 2700.5 for 4200.5; on a Monday only today's sum counts.
        boolean sameWeek = today.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY;
        // Likewise yesterday falls in this month unless today is the 1st, which gives 3 services
        // in 2 appointments instead of 2 in 1.
        boolean sameMonth = today.get(Calendar.DAY_OF_MONTH) != 1;
        assertEquals((sameWeek ? "4200" : "2700") + decimal + "5 руб.", text(finance, R.id.weekAmountText));
        assertEquals((sameMonth ? "4200" : "2700") + decimal + "5 руб.", text(finance, R.id.monthAmountText));
        assertEquals("Услуг: " + (sameMonth ? 3 : 2) + ", записей: " + (sameMonth ? 2 : 1),
                text(finance, R.id.monthServicesText));
    }

    @Test
    public void historyListsTheAppointmentsNewestFirst() throws Exception {
        registerUser();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Waits for the first load to finish, so the empty-state check does not race it.
        await(OnlineDataManager.getInstance(app)::isLoaded);
        assertEquals(View.VISIBLE, history.findViewById(R.id.noHistoryLayout).getVisibility());

        int client = addClient("Анна", "89161234567");
        int haircut = addService("Стрижка", "1500 руб.");
        int manicure = addService("Маникюр", "1200 руб.");
        // Added in date order, so "newest first" means the December visit must head the list.
        addAppointment(client, "2026-11-02", "09:00", haircut);
        addAppointment(client, "2026-12-01", "18:00", haircut, manicure);
        // Reloads the shared data manager; the open screen is expected to redraw from it without
        // being recreated.
        OnlineDataManager.getInstance(app).refresh();
        LinearLayout rows = history.findViewById(R.id.historyContainer);
        await(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, history.findViewById(R.id.noHistoryLayout).getVisibility());
        View newest = rows.getChildAt(0);
        assertEquals("2026-12-01 18:00", ((TextView) newest.findViewById(R.id.dateTimeText)).getText().toString());
        assertEquals("Анна", ((TextView) newest.findViewById(R.id.clientNameText)).getText().toString());
        assertEquals("89161234567", ((TextView) newest.findViewById(R.id.phoneTextView)).getText().toString());
        assertEquals("Стрижка, Маникюр", ((TextView) newest.findViewById(R.id.serviceName)).getText().toString());
        // 1500 + 1200 for the two services of the newest visit.
        assertEquals("Итого: 2700 руб.", ((TextView) newest.findViewById(R.id.totalText)).getText().toString());
        assertEquals("Итого: 1500 руб.",
                ((TextView) rows.getChildAt(1).findViewById(R.id.totalText)).getText().toString());
    }

    @Test
    public void theAccountShowsTheUserAndNoProAndLogsOut() {
        // registerUser signs up as "Мастер" with phone 89160000000, which the fields below must
        // show.
        String email = registerUser();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Мастер", text(account, R.id.userNameText));
        assertEquals(email, text(account, R.id.userEmailText));
        assertEquals("89160000000", text(account, R.id.userPhoneText));
        // PRO status arrives asynchronously, so the test waits for it before checking the related
        // labels.
        await(() -> text(account, R.id.proExpiryText).equals("Не активен"));
        assertEquals("PRO не активен", text(account, R.id.proStatusText));
        assertEquals("Осталось дней: 0", text(account, R.id.daysLeftText));

        account.findViewById(R.id.btnLogout).performClick();
        // Logout may start the next screen asynchronously, so the test polls until one is
        // recorded.
        Intent start = await(() -> shadowOf(account).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Logging out must also clear the stored token.
        assertNull(api().getToken());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Менеджер клиентов", text(about, R.id.textView));
        assertEquals("Версия 1.0", text(about, R.id.textView2));
    }

    @Test
    public void theDrawerLeadsFromScreenToScreen() {
        registerUser();
        Activity screen = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        // Paired by index with screens; ending on nav_clients brings the walk back to the screen
        // it started from.
        int[] items = {R.id.nav_calendar, R.id.nav_services, R.id.nav_finance, R.id.nav_history,
                R.id.nav_account, R.id.nav_about, R.id.nav_clients};
        Class<?>[] screens = {MainActivity.class, ServicesActivity.class, FinanceActivity.class,
                HistoryActivity.class, AccountActivity.class, AboutActivity.class, ClientsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Looked up again on each pass, because screen is replaced at the end of the loop.
            DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
            screen.findViewById(R.id.menuButton).performClick();
            // The drawer opens by animation, so each pass lets it settle a step and advances the
            // looper one 16 ms frame, giving up after 100 frames (1.6 s).
            for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
                drawer.computeScroll();
                shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            // The message names the screen whose drawer failed to open.
            assertTrue(screen.getClass().getSimpleName(), drawer.isDrawerOpen(GravityCompat.START));

            ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            // Each drawer choice must finish the current screen as well as start the next one.
            assertTrue(screen.isFinishing());
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Built from the started intent, so the next screen receives whatever extras it
            // carries.
            screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
        }
    }
}
