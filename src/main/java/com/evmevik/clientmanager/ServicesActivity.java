/*
 * Lists the services held by OnlineDataManager, one item_service row each. The add button opens
 * AddServiceActivity empty. A row tap opens it prefilled with that service's id, name, price and
 * comment. The listener, the first drawing and refresh run in onResume rather than onCreate, so
 * coming back from the editor redraws the list and asks for fresh data.
 */
package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

/**
 * The list of services. A tap opens AddServiceActivity to edit the service, btnAddService opens
 * it empty; the list is reloaded whenever the screen comes back to the front.
 */
public class ServicesActivity extends DrawerActivity {

    private OnlineDataManager dataManager;
    private LinearLayout servicesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        setupDrawer(R.id.nav_services);

        dataManager = OnlineDataManager.getInstance(this);
        servicesContainer = findViewById(R.id.servicesContainer);
        findViewById(R.id.btnAddService).setOnClickListener(
                v -> startActivity(new Intent(this, AddServiceActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so this screen becomes the data manager's listener once more
        // after another screen has set its own.
        listenToData(this::showServices);
        // Draws from the held data at once; the listener redraws when the refreshed data arrives.
        showServices();
        dataManager.refresh();
    }

    private void showServices() {
        // Cleared first, so redraws on each resume and each load do not duplicate rows.
        servicesContainer.removeAllViews();
        for (Service service : dataManager.getServices()) {
            View row = getLayoutInflater().inflate(R.layout.item_service, servicesContainer, false);
            ((TextView) row.findViewById(R.id.serviceName)).setText(service.getName());
            ((TextView) row.findViewById(R.id.priceTextView)).setText(service.getPrice());
            ((TextView) row.findViewById(R.id.commentTextView)).setText(service.getComment());
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, AddServiceActivity.class);
                // The editor is opened prefilled from these extras; the keys have to match the
                // ones AddServiceActivity reads.
                intent.putExtra("service_id", service.getId());
                intent.putExtra("name", service.getName());
                intent.putExtra("price", service.getPrice());
                intent.putExtra("comment", service.getComment());
                startActivity(intent);
            });
            servicesContainer.addView(row);
        }
    }
}
