/*
 * Shows the client list held by OnlineDataManager, with live search, name sorting and actions to
 * add, edit, delete or book a client. onCreate registers the activity as the manager's listener
 * and builds the views, and loadClients copies the manager's clients into clientList.
 * filterClients then narrows that list into filteredClientList by the search text, and
 * applySorting orders it and pushes it into the RecyclerView adapter. Add and edit both go through
 * AddClientActivity for a result, which is turned into JSON and sent through ApiService, after
 * which the manager reloads its data. Picking a phone contact resolves its best phone number and
 * opens the add form pre-filled.
 */
package com.evmevik.clientmanager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manager callbacks may arrive off the main thread, so each one moves to the UI thread with
 * runOnUiThread before it touches the lists or views.
 */
public class ClientsActivity extends DrawerActivity
        implements OnlineDataManager.DataUpdateListener {

    private static final String TAG = "ClientsActivity";

    // Константы
    private static final int PICK_CONTACT_REQUEST = 1;
    /**
     * ADD and EDIT both launch AddClientActivity, so only the request code tells onActivityResult
     * whether the returned data is a new client or an edit.
     */
    private static final int ADD_CLIENT_REQUEST = 2;
    private static final int EDIT_CLIENT_REQUEST = 3;
    /**
     * Matched in onRequestPermissionsResult so that only the contacts permission request shows its
     * toast.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 100;

    // Типы сортировки
    private static final int SORT_BY_NAME_ASC = 0;
    /**
     * These values equal spinner positions, because onItemSelected stores the position itself as
     * the sort type: position 0 sorts ascending and 1 descending, and any other position matches
     * no case in applySorting, which leaves the filtered order as it is.
     */
    private static final int SORT_BY_NAME_DESC = 1;

    // Текущий тип сортировки
    private int currentSortType = SORT_BY_NAME_ASC;

    /**
     * Shared instance from getInstance; it supplies both the client data and the ApiService used
     * for add, update and delete.
     */
    private OnlineDataManager dataManager;
    private Button btnNewClient;
    private Button btnAddFromContacts;
    private EditText searchEditText;
    private RecyclerView clientsRecyclerView;
    private TextView clientsCountText;
    private Spinner sortSpinner;
    private LinearLayout emptyStateLayout;

    private ClientAdapter clientAdapter;
    /**
     * clientList is a full snapshot of the manager's clients, while filteredClientList is the
     * searched and sorted subset that the adapter was built with and that decides the empty state.
     */
    private List<Client> clientList;
    private List<Client> filteredClientList;

    // Класс для передачи данных контакта
    private static class ContactData {
        private String name;
        private String phone;

        public ContactData(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        /**
         * The getters turn null into an empty string, so the name and phone extras sent to
         * AddClientActivity are never null.
         */
        public String getName() { return name != null ? name : ""; }
        public String getPhone() { return phone != null ? phone : ""; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializeViews, since findViewById only finds views after the layout is
        // set.
        setContentView(R.layout.activity_clients);

        // Инициализация менеджера данных
        dataManager = OnlineDataManager.getInstance(this);
        // Registers this activity so that later data changes reach onDataUpdated or onDataLoaded,
        // both of which call loadClients.
        dataManager.setListener(this);

        // initializeViews creates both lists, so it has to run before setupRecyclerView hands
        // filteredClientList to the adapter and before any filter or sort call.
        initializeViews();
        setupDrawer(R.id.nav_clients);
        setupSortSpinner();
        checkContactsPermission();
        setupRecyclerView();
        setupClickListeners();
        setupSearchListener();
        // Runs last because it needs the views, the lists and the adapter; it shows whatever the
        // manager holds right now, and onResume, which follows onCreate, then asks for a refresh.
        loadClients();
    }

    @Override
    protected void onResume() {
        // The refresh result is not read here; it comes back through the listener callbacks, which
        // rebuild the list.
        super.onResume();
        // Обновляем данные при возвращении на экран
        dataManager.refresh();
    }

    /**
     * Rebuilds the list from the manager's current clients; loadClients touches views, hence the
     * switch to the UI thread.
     */
    @Override
    public void onDataUpdated() {
        // Данные обновились, перезагружаем клиентов
        runOnUiThread(() -> {
            Log.d(TAG, "onDataUpdated: reloading clients");
            loadClients();
        });
    }

    /**
     * Only informs the user; the list on screen keeps its last loaded content.
     */
    @Override
    public void onSyncError(String error) {
        // Ошибка синхронизации
        runOnUiThread(() -> {
            Toast.makeText(this, "Ошибка синхронизации: " + error, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Same reload path as onDataUpdated, used when the manager reports a completed load.
     */
    @Override
    public void onDataLoaded() {
        // Данные загружены
        runOnUiThread(() -> {
            Log.d(TAG, "onDataLoaded: reloading clients");
            loadClients();
        });
    }

    private void initializeViews() {
        btnNewClient = findViewById(R.id.btnNewClient);
        btnAddFromContacts = findViewById(R.id.btnAddFromContacts);
        searchEditText = findViewById(R.id.searchEditText);
        clientsRecyclerView = findViewById(R.id.clientsRecyclerView);
        clientsCountText = findViewById(R.id.clientsCountText);
        sortSpinner = findViewById(R.id.sortSpinner);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);

        // The lists are created once here and then only cleared and refilled, so the adapter keeps
        // working on the same filteredClientList object.
        clientList = new ArrayList<>();
        filteredClientList = new ArrayList<>();
    }

    /**
     * Builds the spinner from R.array.client_sort_options, with one text style for the closed
     * spinner and another for its dropdown rows, then re-sorts each time the user picks an option.
     */
    private void setupSortSpinner() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.client_sort_options)
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(Color.parseColor("#007AFF")); // Синий цвет
                textView.setTextSize(14);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(Color.parseColor("#000000")); // Черный цвет для выпадающего списка
                textView.setTextSize(14);
                textView.setPadding(16, 12, 16, 12);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Меняем цвет текста выбранного элемента на синий
                if (view != null) {
                    ((TextView) view).setTextColor(Color.parseColor("#007AFF"));
                }
                // The position becomes the sort type directly; see the SORT_BY constants for the
                // mapping.
                currentSortType = position;
                applySorting();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Не используется
            }
        });
    }

    /**
     * The search text in the box is applied again to the reloaded list, so a refresh keeps the
     * filter.
     */
    private void loadClients() {
        // Загружаем клиентов из менеджера данных
        clientList.clear();
        // Clearing first makes each load a fresh copy, so repeated callbacks never add the same
        // clients twice.
        clientList.addAll(dataManager.getClients());

        // The current search text is reused; filterClients itself already sorts and updates the
        // empty state, so the two calls below repeat that work on the same list.
        filterClients(searchEditText.getText().toString());

        Log.d(TAG, "Loaded clients: " + clientList.size());

        // Сортируем клиентов
        applySorting();

        // Обновляем UI
        updateEmptyState();
        // The count uses clientList, not the filtered list: with 10 clients and a search matching
        // 2, the label still reads 10.
        updateClientsCount();
    }

    private void applySorting() {
        // When nothing matches, the adapter is not updated here; updateEmptyState hides the
        // RecyclerView in that case instead.
        if (filteredClientList.isEmpty()) {
            return;
        }

        // Both orders compare names with compareToIgnoreCase, and descending just swaps the
        // arguments: "анна" and "Борис" sort as анна, Борис ascending and Борис, анна descending.
        switch (currentSortType) {
            case SORT_BY_NAME_ASC:
                // А-Я (по алфавиту)
                Collections.sort(filteredClientList, new Comparator<Client>() {
                    @Override
                    public int compare(Client c1, Client c2) {
                        return c1.getName().compareToIgnoreCase(c2.getName());
                    }
                });
                break;

            case SORT_BY_NAME_DESC:
                // Я-А (обратный алфавит)
                Collections.sort(filteredClientList, new Comparator<Client>() {
                    @Override
                    public int compare(Client c1, Client c2) {
                        return c2.getName().compareToIgnoreCase(c1.getName());
                    }
                });
                break;
        }

        // Обновляем адаптер
        if (clientAdapter != null) {
            clientAdapter.updateList(filteredClientList);
        }
    }

    private void updateClientsCount() {
        clientsCountText.setText("Всего: " + clientList.size());
    }

    /**
     * Asks at startup only when the permission is missing; the answer is handled in
     * onRequestPermissionsResult.
     */
    private void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result only produces a toast; the contacts button checks the permission again at
        // click time, so a denial here just means the request is repeated on that click.
        if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешение на доступ к контактам получено",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Для работы с контактами необходимо разрешение",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupRecyclerView() {
        // The adapter receives filteredClientList; a tap opens the details screen and a long press
        // opens the action menu for that client.
        clientAdapter = new ClientAdapter(filteredClientList, new ClientAdapter.OnClientClickListener() {
            @Override
            public void onClientClick(Client client) {
                openClientDetails(client);
            }

            @Override
            public void onClientLongClick(Client client) {
                showClientContextMenu(client);
            }
        }, this);

        clientsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        clientsRecyclerView.setAdapter(clientAdapter);
    }

    private void setupClickListeners() {
        btnNewClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddClientActivity(null); // Новый клиент без данных из контактов
            }
        });

        btnAddFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, as the permission may have been denied at startup or
                // revoked since.
                if (ContextCompat.checkSelfPermission(ClientsActivity.this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    openContacts();
                } else {
                    Toast.makeText(ClientsActivity.this,
                            "Необходимо разрешение на доступ к контактам",
                            Toast.LENGTH_SHORT).show();
                    checkContactsPermission();
                }
            }
        });
    }

    private void setupSearchListener() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change filters again from the full clientList, so deleting characters
                // brings back matches that an earlier query had hidden.
                filterClients(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void openContacts() {
        // startActivityForResult throws when no app can handle ACTION_PICK on contacts; that case
        // ends in a toast instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Приложение контактов не найдено", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void openAddClientActivity(ContactData contactData) {
        Intent intent = new Intent(this, AddClientActivity.class);
        // A null argument opens an empty form, and contact data pre-fills only the name and phone.
        if (contactData != null) {
            intent.putExtra("name", contactData.getName());
            intent.putExtra("phone", contactData.getPhone());
        }
        startActivityForResult(intent, ADD_CLIENT_REQUEST);
    }

    private void openEditClientActivity(Client client) {
        Intent intent = new Intent(this, AddClientActivity.class);
        // All editable fields go along with client_id; handleUpdatedClient reads client_id back
        // and uses -1 when it is missing.
        intent.putExtra("client_id", client.getId());
        intent.putExtra("name", client.getName());
        intent.putExtra("phone", client.getPhone());
        intent.putExtra("vk", client.getVk());
        intent.putExtra("instagram", client.getInstagram());
        intent.putExtra("comment", client.getComment());
        intent.putExtra("avatar_uri", client.getAvatarUri());
        startActivityForResult(intent, EDIT_CLIENT_REQUEST);
    }

    /**
     * An empty query copies the whole list; otherwise a client matches on its name or its phone,
     * and the result is always sorted and reflected in the empty state.
     */
    private void filterClients(String query) {
        if (query.isEmpty()) {
            filteredClientList.clear();
            filteredClientList.addAll(clientList);
        } else {
            filteredClientList.clear();
            for (Client client : clientList) {
                // Names are compared lowercased on both sides, but phones are matched as raw
                // substrings: "ан" matches "Анна", and "900" matches a stored phone
                // "+79001234567".
                if (client.getName().toLowerCase().contains(query.toLowerCase()) ||
                        client.getPhone().contains(query)) {
                    filteredClientList.add(client);
                }
            }
        }

        applySorting();
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (filteredClientList.isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            clientsRecyclerView.setVisibility(View.GONE);

            // The empty message depends on the search box: text present means nothing matched,
            // while an empty box means there are no clients at all.
            TextView emptyStateText = findViewById(R.id.emptyStateText);
            if (!searchEditText.getText().toString().isEmpty()) {
                emptyStateText.setText("Клиенты не найдены");
            } else {
                emptyStateText.setText("Нет добавленных клиентов");
            }
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            clientsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Cancelled results and results without an Intent are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    if (data != null) {
                        handleContactSelection(data.getData());
                    }
                    break;
                case ADD_CLIENT_REQUEST:
                    if (data != null) {
                        handleNewClient(data);
                    }
                    break;
                case EDIT_CLIENT_REQUEST:
                    if (data != null) {
                        handleUpdatedClient(data);
                    }
                    break;
            }
        }
    }

    private void handleContactSelection(Uri contactUri) {
        Cursor cursor = null;
        try {
            // A null projection returns all columns of the picked contact, from which only _ID and
            // DISPLAY_NAME are read.
            cursor = getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                // The contact row holds no numbers, so the phone is looked up separately by
                // contact id.
                String phone = getContactPrimaryPhone(contactId);

                cursor.close();

                // Contacts without any usable number stop here with a toast, and the add form is
                // not opened.
                if (phone.isEmpty()) {
                    Toast.makeText(this, "У выбранного контакта нет номера телефона", Toast.LENGTH_LONG).show();
                    return;
                }

                ContactData contactData = new ContactData(name, phone);
                openAddClientActivity(contactData);

            } else {
                Toast.makeText(this, "Не удалось получить данные контакта", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка при выборе контакта", Toast.LENGTH_SHORT).show();
            Log.e("Contacts", "Ошибка в handleContactSelection", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the contact's best phone number after cleanPhoneNumber, or an empty string when the
     * contact has none or the lookup fails.
     */
    private String getContactPrimaryPhone(String contactId) {
        String primaryPhone = "";

        Cursor phoneCursor = null;
        try {
            // Rows come back with primary numbers first, then by ascending phone type, and only
            // this contact's rows are selected through the CONTACT_ID argument.
            phoneCursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                            ContactsContract.CommonDataKinds.Phone.TYPE
                    },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC, " +
                            ContactsContract.CommonDataKinds.Phone.TYPE + " ASC"
            );

            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                List<String> allPhones = new ArrayList<>();

                do {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // Null or blank numbers are skipped entirely, so they can neither be chosen
                    // nor serve as the fallback.
                    if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                        allPhones.add(phoneNumber);

                        int isPrimary = phoneCursor.getInt(phoneCursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));

                        // The first row that is primary or of mobile type wins and is never
                        // replaced afterwards: for a non-primary home number followed by a
                        // non-primary mobile one, the home row sets nothing and the mobile row is
                        // chosen.
                        if (isPrimary == 1 && primaryPhone.isEmpty()) {
                            primaryPhone = phoneNumber;
                        }

                        int type = phoneCursor.getInt(phoneCursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.TYPE));

                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && primaryPhone.isEmpty()) {
                            primaryPhone = phoneNumber;
                        }
                    }
                } while (phoneCursor.moveToNext());

                // Without any primary or mobile number, the first non-blank number in query order
                // is used.
                if (primaryPhone.isEmpty() && !allPhones.isEmpty()) {
                    primaryPhone = allPhones.get(0);
                }
            }
        } catch (Exception e) {
            // A failure is only logged; the method still returns what was found so far, an empty
            // string if nothing was found.
            Log.e("Contacts", "Ошибка при получении номера телефона", e);
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        // Cleaning is skipped for the empty result, so callers can still test isEmpty on the
        // returned value.
        if (!primaryPhone.isEmpty()) {
            primaryPhone = PhoneNumberTextWatcher.cleanPhoneNumber(primaryPhone);
        }

        return primaryPhone;
    }

    /**
     * Validates the form result, builds the JSON body and sends it through ApiService; the
     * on-screen list is not changed here.
     */
    private void handleNewClient(Intent data) {
        String name = data.getStringExtra("name");
        String phone = data.getStringExtra("phone");
        String vk = data.getStringExtra("vk");
        String instagram = data.getStringExtra("instagram");
        String comment = data.getStringExtra("comment");
        String avatarUri = data.getStringExtra("avatar_uri");

        Log.d(TAG, "Handling new client - Name: " + name + ", Phone: " + phone);

        if (name == null || name.trim().isEmpty()) {
            Toast.makeText(this, "Имя клиента не может быть пустым", Toast.LENGTH_SHORT).show();
            return;
        }

        // A phone must be non-blank and at least 11 characters before cleaning, so "8900123456",
        // which has 10 characters, is rejected with the same message as an empty phone.
        if (phone == null || phone.trim().isEmpty() || phone.length() < 11) {
            Toast.makeText(this, "Номер телефона не может быть пустым", Toast.LENGTH_SHORT).show();
            return;
        }

        String cleanPhone = PhoneNumberTextWatcher.cleanPhoneNumber(phone);

        // Создаем JSON объект для отправки на сервер
        try {
            org.json.JSONObject clientData = new org.json.JSONObject();
            clientData.put("name", name);
            clientData.put("phone", cleanPhone);
            // Missing optional fields are sent as empty strings, while the avatar key is added
            // only when a non-empty URI came back.
            clientData.put("vk", vk != null ? vk : "");
            clientData.put("instagram", instagram != null ? instagram : "");
            clientData.put("comment", comment != null ? comment : "");

            // Если есть аватарка - отправляем её путь
            if (avatarUri != null && !avatarUri.isEmpty()) {
                clientData.put("avatar", avatarUri);
            }

            // Отправляем на сервер
            ApiService apiService = dataManager.getApiService();
            // The call is asynchronous and both callbacks switch to the UI thread; success shows a
            // toast and asks dataManager.loadData() to fetch the data again.
            apiService.addClient(clientData, new ApiService.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject result) {
                    runOnUiThread(() -> {
                        Toast.makeText(ClientsActivity.this, "Клиент " + name + " успешно добавлен", Toast.LENGTH_SHORT).show();
                        // Принудительно обновляем данные
                        dataManager.loadData();
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Toast.makeText(ClientsActivity.this, "Ошибка: " + error, Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Add client error: " + error);
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error creating client: " + e.getMessage(), e);
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the edited fields with the client id through ApiService.updateClient; unlike
     * handleNewClient, it does not check the name or phone before sending.
     */
    private void handleUpdatedClient(Intent data) {
        int clientId = data.getIntExtra("client_id", -1);
        String name = data.getStringExtra("name");
        String phone = data.getStringExtra("phone");
        String vk = data.getStringExtra("vk");
        String instagram = data.getStringExtra("instagram");
        String comment = data.getStringExtra("comment");
        String avatarUri = data.getStringExtra("avatar_uri");

        // Without a client_id extra the default -1 is returned, and the method then does nothing
        // and shows no message.
        if (clientId != -1) {
            String cleanPhone = PhoneNumberTextWatcher.cleanPhoneNumber(phone);

            try {
                org.json.JSONObject clientData = new org.json.JSONObject();
                clientData.put("id", clientId);
                clientData.put("name", name);
                clientData.put("phone", cleanPhone);
                clientData.put("vk", vk != null ? vk : "");
                clientData.put("instagram", instagram != null ? instagram : "");
                clientData.put("comment", comment != null ? comment : "");

                if (avatarUri != null && !avatarUri.isEmpty()) {
                    clientData.put("avatar", avatarUri);
                }

                ApiService apiService = dataManager.getApiService();
                apiService.updateClient(clientData, new ApiService.ApiCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject result) {
                        runOnUiThread(() -> {
                            Toast.makeText(ClientsActivity.this, "Клиент " + name + " успешно обновлен", Toast.LENGTH_SHORT).show();
                            dataManager.loadData();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            Toast.makeText(ClientsActivity.this, "Ошибка: " + error, Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Update client error: " + error);
                        });
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error updating client: " + e.getMessage(), e);
                Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the id is passed, so ClientDetailsActivity has to look up the rest of the client
     * itself.
     */
    private void openClientDetails(Client client) {
        Intent intent = new Intent(this, ClientDetailsActivity.class);
        intent.putExtra("client_id", client.getId());
        startActivity(intent);
    }

    /**
     * The which index follows the item order: 0 edits, 1 deletes after confirmation, 2 opens
     * service registration.
     */
    private void showClientContextMenu(Client client) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(client.getName())
                .setItems(new String[]{
                        "Редактировать",
                        "Удалить",
                        "Записать на услугу"
                }, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            editClient(client);
                            break;
                        case 1:
                            deleteClient(client);
                            break;
                        case 2:
                            scheduleService(client);
                            break;
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void editClient(Client client) {
        openEditClientActivity(client);
    }

    /**
     * Deletion happens only after the positive button is pressed; on success the manager reloads,
     * and on failure only a toast is shown.
     */
    private void deleteClient(Client client) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Удаление клиента")
                .setMessage("Вы уверены, что хотите удалить клиента " + client.getName() + "?")
                .setPositiveButton("Удалить", (dialog, which) -> {
                    // Удаляем через API
                    ApiService apiService = dataManager.getApiService();
                    apiService.deleteClient(client.getId(), new ApiService.ApiCallback() {
                        @Override
                        public void onSuccess(org.json.JSONObject result) {
                            runOnUiThread(() -> {
                                Toast.makeText(ClientsActivity.this, "Клиент удален", Toast.LENGTH_SHORT).show();
                                dataManager.loadData();
                            });
                        }

                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> {
                                Toast.makeText(ClientsActivity.this, "Ошибка: " + error, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Passes the id and the name so the registration screen starts with this client selected.
     */
    private void scheduleService(Client client) {
        Intent intent = new Intent(this, ClientRegistrationActivity.class);
        intent.putExtra("selected_client_id", client.getId());
        intent.putExtra("selected_client_name", client.getName());
        startActivity(intent);
    }

    /**
     * The adapter is cleared after the base class is destroyed; the null check covers an activity
     * torn down before setupRecyclerView ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clientAdapter != null) {
            clientAdapter.clear();
        }
    }
}
