/*
 * Signs up a new account. register() checks the form fields one at a time and stops at the first
 * failure, putting an inline error on that field and focusing it. When every check passes it shows
 * the loading state and calls ApiService.register. On success it stores the returned token and
 * user JSON through the same ApiService, then shows a trial dialog that cannot be dismissed
 * without its button. That button hands loading to the OnlineDataManager singleton, and each of
 * its three listener callbacks opens MainActivity on a fresh task. On error it clears the loading
 * state and shows the server message.
 */
package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = "RegisterActivity";
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    private TextInputEditText phoneInput;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmPasswordInput;
    private Button btnRegister;
    private ProgressBar progressBar;

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Created before the click listener is attached, because register() and its callbacks use
        // this instance both for the request and to save the token and user.
        apiService = new ApiService(this);

        initViews();
        setupClickListeners();
    }

    private void initViews() {
        nameInput = findViewById(R.id.nameInput);
        emailInput = findViewById(R.id.emailInput);
        phoneInput = findViewById(R.id.phoneInput);
        passwordInput = findViewById(R.id.passwordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        btnRegister = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupClickListeners() {
        btnRegister.setOnClickListener(v -> register());
    }

    private void register() {
        // Name, email and phone are trimmed, but the passwords are not, so leading or trailing
        // spaces count toward the length check and the match check.
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Валидация
        if (name.isEmpty()) {
            nameInput.setError("Введите имя");
            nameInput.requestFocus();
            return;
        }

        if (email.isEmpty()) {
            emailInput.setError("Введите email");
            emailInput.requestFocus();
            return;
        }

        // Uses Android's built-in email pattern, so a value like "name@" fails here after passing
        // the empty check above.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Неверный формат email");
            emailInput.requestFocus();
            return;
        }

        if (phone.isEmpty()) {
            phoneInput.setError("Введите телефон");
            phoneInput.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            passwordInput.setError("Введите пароль");
            passwordInput.requestFocus();
            return;
        }

        // Example: "abc12" has length 5 and is rejected; "abc123" has length 6 and passes.
        if (password.length() < 6) {
            passwordInput.setError("Пароль должен быть не менее 6 символов");
            passwordInput.requestFocus();
            return;
        }

        // Only passwords of 6 or more characters reach this check, so the mismatch error never
        // appears together with a length error.
        if (!password.equals(confirmPassword)) {
            confirmPasswordInput.setError("Пароли не совпадают");
            confirmPasswordInput.requestFocus();
            return;
        }

        // Показываем прогресс
        setLoading(true);

        // Only the email is logged; the password is left out.
        Log.d(TAG, "Register attempt: " + email);

        // Вызываем API
        apiService.register(email, password, name, phone, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, "Register success");
                // Loading is cleared before the response is parsed, so the button is enabled again
                // even if processing below throws and the user stays on the form.
                setLoading(false);

                try {
                    // A missing free_trial_days key falls back to 60. A missing expiry key yields
                    // an empty string, and the dialog then shows an empty date.
                    int freeDays = result.optInt("free_trial_days", 60);
                    String expiresAt = result.optString("free_trial_expires_at", "");

                    // Сохраняем токен
                    String token = result.optString("token", null);
                    // Saving is skipped when the response has no usable token.
                    if (token != null && !token.isEmpty()) {
                        apiService.saveToken(token);
                    }

                    // Сохраняем данные пользователя
                    JSONObject userObject = result.optJSONObject("user");
                    if (userObject != null) {
                        apiService.saveUser(userObject.toString());

                        // Проверяем PRO статус
                        boolean isPro = userObject.optBoolean("is_pro", false);
                        String proExpiresAt = userObject.optString("pro_expires_at", "");
                        Log.d(TAG, "PRO status: " + isPro + ", expires: " + proExpiresAt);
                    }

                    // Показываем диалог с информацией о пробном периоде
                    showFreeTrialDialog(freeDays, expiresAt);

                } catch (Exception e) {
                    // Any failure while reading or saving the response lands here, and the trial
                    // dialog is not shown.
                    e.printStackTrace();
                    Toast.makeText(RegisterActivity.this, "Ошибка обработки данных", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Register error: " + error);
                setLoading(false);
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Показывает диалог с информацией о бесплатном пробном периоде
     */
    private void showFreeTrialDialog(int freeDays, String expiresAt) {
        // Stays empty when no expiry was returned.
        String expiryDate = "";
        if (expiresAt != null && !expiresAt.isEmpty()) {
            try {
                // The input is parsed as year-month-day plus hours:minutes:seconds in the default
                // locale. It is shown as day, full Russian month name and year.
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
                Date date = sdfInput.parse(expiresAt);
                expiryDate = sdfOutput.format(date);
            } catch (Exception e) {
                // If the server string does not match the input pattern, the raw text is shown as
                // it came.
                expiryDate = expiresAt;
            }
        }

        // Because setCancelable(false) is set, the positive button is the only way out, and it
        // always leads on to data loading and then MainActivity.
        new AlertDialog.Builder(this)
                .setTitle("🎁 Поздравляем!")
                .setMessage("Вы успешно зарегистрировались!\n\n" +
                        "🎉 В ПОДАРОК вы получили " + freeDays + " дней PRO доступа совершенно БЕСПЛАТНО!\n\n" +
                        "📅 Доступ действует до: " + expiryDate + "\n\n" +
                        "✅ Все функции приложения теперь доступны!\n\n" +
                        "💡 Подтвердите email по ссылке в письме, чтобы не потерять доступ к аккаунту.")
                .setPositiveButton("Отлично!", (dialog, which) -> {
                    // Загружаем данные и переходим в приложение
                    OnlineDataManager dataManager = OnlineDataManager.getInstance(this);

                    // All three callbacks go to MainActivity, so a sync error does not keep the
                    // user on this screen.
                    dataManager.setListener(new OnlineDataManager.DataUpdateListener() {
                        @Override
                        public void onDataLoaded() {
                            startMainActivity();
                        }

                        @Override
                        public void onDataUpdated() {
                            startMainActivity();
                        }

                        @Override
                        public void onSyncError(String error) {
                            // Даже если загрузка не удалась, переходим в приложение
                            startMainActivity();
                        }
                    });

                    // Загружаем данные
                    dataManager.loadData();
                })
                .setCancelable(false)
                .show();
    }

    private void startMainActivity() {
        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing Back in
        // MainActivity does not return to registration. finish() also closes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setLoading(boolean loading) {
        // Disabling the button while a request is pending stops a second submit. The button text
        // and the progress bar switch together with it.
        btnRegister.setEnabled(!loading);
        btnRegister.setText(loading ? "Регистрация..." : "Зарегистрироваться");
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
