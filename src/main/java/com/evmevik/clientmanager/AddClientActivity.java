package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * The client form. It is filled from the extras it gets (an edited client or a picked contact)
 * and returns what was typed under the same extras; ClientsActivity checks and sends it.
 */
public class AddClientActivity extends BaseActivity {

    private static final String[] FIELDS = {"name", "phone", "vk", "instagram", "comment"};
    private static final int[] FIELD_VIEWS = {R.id.nameEditText, R.id.phoneEditText,
            R.id.vkEditText, R.id.instagramEditText, R.id.commentEditText};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_client);

        Intent intent = getIntent();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELD_VIEWS[i])).setText(intent.getStringExtra(FIELDS[i]));
        }

        findViewById(R.id.saveButton).setOnClickListener(v -> {
            Intent result = new Intent();
            for (int i = 0; i < FIELDS.length; i++) {
                result.putExtra(FIELDS[i], ((EditText) findViewById(FIELD_VIEWS[i])).getText().toString().trim());
            }
            if (intent.hasExtra("client_id")) {
                result.putExtra("client_id", intent.getIntExtra("client_id", -1));
            }
            result.putExtra("avatar_uri", intent.getStringExtra("avatar_uri"));
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
