/*
 * Shows the signed-in user's name, email and phone from the user JSON that ApiService stores.
 * ProManager reports the PRO state through a listener, which fills three text views. A button logs
 * out. The listener is set before checkStatus(false), so the first report already has a receiver.
 * Logout leads back to MainActivity in a fresh task whether the server call succeeds or fails, and
 * MainActivity then checks the stored token itself.
 */
package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.evmevik.clientmanager.utils.ProManager;

import org.json.JSONObject;

/**
 * The signed-in user, the PRO status as ProManager reports it, and logout.
 */
public class AccountActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setupDrawer(R.id.nav_account);

        ApiService apiService = OnlineDataManager.getInstance(this).getApiService();
        JSONObject user = new JSONObject();
        try {
            if (apiService.getUser() != null) {
                // When getUser returns null, user stays an empty object, and optString gives ""
                // for each of the three fields.
                user = new JSONObject(apiService.getUser());
            }
        } catch (Exception e) {
            // A damaged stored user shows empty fields.
        }
        ((TextView) findViewById(R.id.userNameText)).setText(user.optString("name"));
        ((TextView) findViewById(R.id.userEmailText)).setText(user.optString("email"));
        ((TextView) findViewById(R.id.userPhoneText)).setText(user.optString("phone"));

        ProManager proManager = new ProManager(this);
        // A negative daysLeft is shown as unlimited; any other value is printed as the remaining
        // day count.
        proManager.setListener((isPro, expiresAt, daysLeft) -> {
            ((TextView) findViewById(R.id.proStatusText)).setText(isPro ? "PRO активен" : "PRO не активен");
            ((TextView) findViewById(R.id.proExpiryText)).setText(expiresAt);
            ((TextView) findViewById(R.id.daysLeftText)).setText(
                    daysLeft < 0 ? "Бессрочно" : "Осталось дней: " + daysLeft);
        });
        proManager.checkStatus(false);

        // Both callbacks go to the start screen, so a failed logout call still leaves this screen.
        findViewById(R.id.btnLogout).setOnClickListener(v -> apiService.logout(new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                backToStart();
            }

            @Override
            public void onError(String error) {
                backToStart();
            }
        }));
    }

    private void backToStart() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every screen of the current task, so Back from
        // MainActivity cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
