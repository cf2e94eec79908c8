/*
 * Lists every appointment held by the data manager as a history row, newest first, with the
 * client's phone looked up by client id. showHistory rebuilds the whole list on every call: it
 * clears the container, builds HistoryRecords and inflates one item_history row per record. When
 * there are none it shows the empty-state layout. It runs once on the held data and again after
 * each load started here.
 */
package com.evmevik.clientmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * All loaded appointments as history rows, newest first.
 */
public class HistoryActivity extends DrawerActivity {

    private OnlineDataManager dataManager;
    private LinearLayout historyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setupDrawer(R.id.nav_history);

        dataManager = listenToData(this::showHistory);
        // showHistory uses the container without a check, so the container must be set before the
        // first call below.
        historyContainer = findViewById(R.id.historyContainer);
        showHistory();
        dataManager.loadData();
    }

    private List<HistoryRecord> buildHistory() {
        List<HistoryRecord> records = new ArrayList<>();
        for (Appointment appointment : dataManager.getAppointments()) {
            // A client the data manager does not hold leaves the phone empty; the row is still
            // added.
            Client client = dataManager.getClient(appointment.getClientId());
            records.add(new HistoryRecord(appointment.getId(), appointment.getClientId(),
                    appointment.getClientName(), client != null ? client.getPhone() : "",
                    appointment.getAppointmentDate(), appointment.getAppointmentTime(),
                    appointment.getServices(), ServiceItem.totalPrice(appointment.getServices()),
                    appointment.getComment()));
        }
        // Compares b to a on the getFormattedDateTime text, so the rows follow that text's
        // character order, reversed.
        records.sort((a, b) -> b.getFormattedDateTime().compareTo(a.getFormattedDateTime()));
        return records;
    }

    private void showHistory() {
        // Clearing first keeps repeated redraws from stacking duplicate rows.
        historyContainer.removeAllViews();
        List<HistoryRecord> records = buildHistory();
        for (HistoryRecord record : records) {
            // Passing the container as parent with attachToRoot false gives the row its layout
            // params; addView below attaches it.
            View row = getLayoutInflater().inflate(R.layout.item_history, historyContainer, false);
            setText(row, R.id.dateTimeText, record.getFormattedDateTime());
            setText(row, R.id.clientNameText, record.getClientName());
            setText(row, R.id.phoneTextView, record.getClientPhone());
            setText(row, R.id.serviceName, ServiceItem.names(record.getServices()));
            setText(row, R.id.totalText,
                    "Итого: " + ServiceItem.formatAmount(record.getTotalAmount()));
            setText(row, R.id.commentTextView, record.getComment());
            historyContainer.addView(row);
        }
        // The empty-state layout is visible only when no record was built.
        findViewById(R.id.noHistoryLayout).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static void setText(View row, int viewId, String text) {
        ((TextView) row.findViewById(viewId)).setText(text);
    }
}
