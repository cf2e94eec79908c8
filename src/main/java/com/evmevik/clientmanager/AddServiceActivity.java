/*
 * Shows a form for adding a new service or editing an existing one, and sends it to the server
 * through the ApiService that OnlineDataManager provides. onCreate sets up the views, toolbar and
 * drawer, then fillDataFromIntent picks the mode: a non-empty "name" extra switches to edit mode
 * and fills in the fields. saveService checks the name and price, builds a JSON body and calls
 * updateService or addService. Both callbacks go back to the UI thread to restore the button; on
 * success they also reload the manager's data and close the screen with RESULT_OK. The isEditMode
 * flag is set once at startup and decides both the API call and every label the button returns to.
 */
package com.evmevik.clientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class AddServiceActivity extends DrawerActivity {

    private static final String TAG = "AddServiceActivity";

    private TextInputEditText nameEditText, priceEditText, commentEditText;
    private Button btnSaveService;
    private OnlineDataManager dataManager;
    /**
     * Read from the "service_id" extra and null when that extra is missing, in which case no id is
     * sent even in edit mode.
     */
    private String serviceId;
    /**
     * Only fillDataFromIntent sets this, during onCreate and before any click can happen, and
     * nothing resets it afterwards.
     */
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_service);

        // Инициализация менеджера данных
        dataManager = OnlineDataManager.getInstance(this);

        // Order matters: the views must be looked up before the toolbar, drawer and click setup
        // use them, and fillDataFromIntent writes into the fields and button found here.
        initializeViews();
        setupToolbar();
        setupNavigationDrawer();
        setupClickListeners();
        fillDataFromIntent();
    }

    private void initializeViews() {
        // drawerLayout is not declared in this class, so it is an inherited field;
        // setupNavigationDrawer attaches its toggle to the value assigned here.
        drawerLayout = findViewById(R.id.drawer_layout);
        nameEditText = findViewById(R.id.nameEditText);
        priceEditText = findViewById(R.id.priceEditText);
        commentEditText = findViewById(R.id.commentEditText);
        btnSaveService = findViewById(R.id.btnSaveService);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Hides the default activity title, so the toolbar shows only the drawer toggle and
            // its own content.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing this compiles only because the activity type implements the navigation item
        // listener, so drawer item taps are handled by the activity itself.
        navigationView.setNavigationItemSelectedListener(this);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toggle's indicator match whether the drawer is currently open or
        // closed.
        toggle.syncState();
    }

    private void setupClickListeners() {
        btnSaveService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveService();
            }
        });
    }

    private void fillDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            serviceId = intent.getStringExtra("service_id");
            String name = intent.getStringExtra("name");
            String price = intent.getStringExtra("price");
            String comment = intent.getStringExtra("comment");

            // Edit mode depends only on the name extra, so an intent that carries just service_id
            // stays in add mode; a null price or comment passed to setText shows as an empty
            // field.
            if (name != null && !name.isEmpty()) {
                isEditMode = true;
                nameEditText.setText(name);
                priceEditText.setText(price);
                commentEditText.setText(comment);
                btnSaveService.setText("Сохранить изменения");
                Log.d(TAG, "Edit mode activated for service: " + name);
            }
        }
    }

    private void saveService() {
        // Every field is trimmed, so input made only of spaces counts as empty in the checks
        // below.
        String name = nameEditText.getText().toString().trim();
        String price = priceEditText.getText().toString().trim();
        String comment = commentEditText.getText().toString().trim();

        Log.d(TAG, "Saving service - Name: " + name + ", Price: " + price + ", Comment: " + comment);

        // The checks run in order and report only the first empty field; the price is checked for
        // presence only, not for being a number.
        if (name.isEmpty()) {
            Toast.makeText(this, "Введите название услуги", Toast.LENGTH_SHORT).show();
            nameEditText.requestFocus();
            return;
        }

        if (price.isEmpty()) {
            Toast.makeText(this, "Введите стоимость услуги", Toast.LENGTH_SHORT).show();
            priceEditText.requestFocus();
            return;
        }

        // Блокируем кнопку на время запроса
        btnSaveService.setEnabled(false);
        // Disabling the button stops repeated taps from sending duplicate requests; every callback
        // path and the catch block enable it again.
        btnSaveService.setText("Сохранение...");

        try {
            JSONObject serviceData = new JSONObject();

            // Для режима редактирования добавляем ID
            if (isEditMode && serviceId != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric id, which the
                // catch block below turns into an error toast, and then no request is sent.
                serviceData.put("id", Integer.parseInt(serviceId));
            }

            serviceData.put("name", name);
            // The price is sent as the trimmed text, e.g. "1500", and the comment field is sent
            // under the key "description".
            serviceData.put("price", price);
            serviceData.put("description", comment);

            ApiService apiService = dataManager.getApiService();

            if (isEditMode) {
                // Режим редактирования - вызываем метод обновления
                apiService.updateService(serviceData, new ApiService.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Every view update and finish inside the callbacks goes through
                        // runOnUiThread, so it does not matter which thread ApiService calls back
                        // on.
                        runOnUiThread(() -> {
                            btnSaveService.setEnabled(true);
                            btnSaveService.setText("Сохранить изменения");

                            Toast.makeText(AddServiceActivity.this,
                                    "Услуга обновлена",
                                    Toast.LENGTH_SHORT).show();

                            // Обновляем данные из менеджера
                            dataManager.loadData();
                            // loadData is started before the result is set and the screen closes,
                            // so the caller that receives RESULT_OK can expect a refresh already
                            // in progress.
                            setResult(RESULT_OK);
                            finish();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // On failure the screen stays open and keeps the entered values, so the
                        // user can correct them and tap again.
                        runOnUiThread(() -> {
                            btnSaveService.setEnabled(true);
                            btnSaveService.setText("Сохранить изменения");

                            Toast.makeText(AddServiceActivity.this,
                                    "Ошибка: " + error,
                                    Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Update service error: " + error);
                        });
                    }
                });
            } else {
                // Режим добавления - вызываем метод добавления
                apiService.addService(serviceData, new ApiService.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        runOnUiThread(() -> {
                            btnSaveService.setEnabled(true);
                            btnSaveService.setText("Добавить услугу");

                            Toast.makeText(AddServiceActivity.this,
                                    "Услуга добавлена",
                                    Toast.LENGTH_SHORT).show();

                            // Обновляем данные из менеджера
                            dataManager.loadData();
                            setResult(RESULT_OK);
                            finish();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            btnSaveService.setEnabled(true);
                            btnSaveService.setText("Добавить услугу");

                            Toast.makeText(AddServiceActivity.this,
                                    "Ошибка: " + error,
                                    Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Add service error: " + error);
                        });
                    }
                });
            }

        } catch (Exception e) {
            // Reached synchronously when building the request fails, for example from parseInt, so
            // no request went out; saveService runs from the click handler, so the button is
            // restored here directly.
            Log.e(TAG, "Save service error: " + e.getMessage(), e);
            btnSaveService.setEnabled(true);
            btnSaveService.setText(isEditMode ? "Сохранить изменения" : "Добавить услугу");
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
