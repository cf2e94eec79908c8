/*
 * Looks up the client given by the client_id extra in OnlineDataManager and shows five of its
 * fields as text. A missing extra is read as -1.
 */
package com.evmevik.clientmanager;

import android.os.Bundle;
import android.widget.TextView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

/**
 * One client's fields, for the client_id extra.
 */
public class ClientDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_details);

        Client client = OnlineDataManager.getInstance(this)
                .getClient(getIntent().getIntExtra("client_id", -1));
        // With no client for the id, including the -1 of a missing extra, the screen closes before
        // any view is filled.
        if (client == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.nameTextView)).setText(client.getName());
        ((TextView) findViewById(R.id.phoneTextView)).setText(client.getPhone());
        ((TextView) findViewById(R.id.vkTextView)).setText("VK: " + client.getVk());
        ((TextView) findViewById(R.id.instagramTextView)).setText("Instagram: " + client.getInstagram());
        ((TextView) findViewById(R.id.commentTextView)).setText(client.getComment());
    }
}
