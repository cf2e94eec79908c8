/*
 * Books one client for an appointment. The screen shows a date picked through a dialog, hour and
 * minute pickers, and one check box per service from OnlineDataManager. Each tick recomputes the
 * total. Save turns the ticked boxes into ServiceItems and builds an Appointment with the date as
 * yyyy-MM-dd and the time as HH:mm. It converts that with SyncManager.appointmentToJson and posts
 * it through ApiService. Only a response with success true closes the screen, after a data reload
 * is started.
 */
package com.evmevik.clientmanager;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevik.clientmanager.api.ApiService;
import com.evmevik.clientmanager.manager.OnlineDataManager;
import com.evmevik.clientmanager.sync.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Books the client of the selected_client_id and selected_client_name extras for the ticked
 * services on a date and time, and sends the appointment to the server.
 */
public class ClientRegistrationActivity extends BaseActivity {

    private OnlineDataManager dataManager;
    /**
     * Starts at the current moment; only its year, month and day are sent, since the time comes
     * from the pickers.
     */
    private final Calendar date = Calendar.getInstance();
    /**
     * LinkedHashMap keeps the boxes in the order the services were listed, so the selected items
     * follow the screen order.
     */
    private final Map<CheckBox, Service> serviceBoxes = new LinkedHashMap<>();
    private TextView selectedDateText;
    private TextView totalPriceText;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_registration);
        dataManager = OnlineDataManager.getInstance(this);

        ((TextView) findViewById(R.id.clientNameText)).setText(getIntent().getStringExtra("selected_client_name"));

        selectedDateText = findViewById(R.id.selectedDateText);
        // The dialog opens on the held date and writes the picked year, month and day back into
        // it; the month is 0-based on both sides.
        selectedDateText.setOnClickListener(v -> new DatePickerDialog(this, (picker, year, month, day) -> {
            date.set(year, month, day);
            showDate();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());
        showDate();

        hourPicker = findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // The hour picker starts at the current hour; the minute picker gets no starting value
        // here.
        hourPicker.setValue(date.get(Calendar.HOUR_OF_DAY));
        minutePicker = findViewById(R.id.minutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        LinearLayout servicesContainer = findViewById(R.id.servicesContainer);
        totalPriceText = findViewById(R.id.totalPriceText);
        // The service list is read once at creation, so services changed later show only when the
        // screen is opened again.
        for (Service service : dataManager.getServices()) {
            CheckBox box = new CheckBox(this);
            box.setText(service.getName() + " — " + service.getPrice());
            // Each tick or untick recomputes the whole total from all ticked boxes instead of
            // adding or subtracting a single price.
            box.setOnCheckedChangeListener((button, checked) -> showTotal());
            serviceBoxes.put(box, service);
            servicesContainer.addView(box);
        }
        // With nothing ticked yet this shows a total of "0 руб.".
        showTotal();

        findViewById(R.id.saveButton).setOnClickListener(v -> save());
    }

    private void showDate() {
        selectedDateText.setText("Дата: " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date.getTime()));
    }

    /**
     * Builds new ServiceItems from the ticked boxes, each with an empty comment; both the total
     * and save use this list.
     */
    private List<ServiceItem> selectedServices() {
        List<ServiceItem> items = new ArrayList<>();
        for (Map.Entry<CheckBox, Service> entry : serviceBoxes.entrySet()) {
            if (entry.getKey().isChecked()) {
                Service service = entry.getValue();
                // The price keeps its text form, so a price of "1 200,50" is only read as 1200.5
                // later by totalPrice.
                items.add(new ServiceItem(service.getId(), service.getName(), service.getPrice(), ""));
            }
        }
        return items;
    }

    private void showTotal() {
        double total = ServiceItem.totalPrice(selectedServices());
        totalPriceText.setText("Итого: " + ServiceItem.formatAmount(total));
    }

    private void save() {
        List<ServiceItem> services = selectedServices();
        // An appointment needs at least one service, so save stops here with a toast and sends
        // nothing.
        if (services.isEmpty()) {
            Toast.makeText(this, "Выберите хотя бы одну услугу", Toast.LENGTH_SHORT).show();
            return;
        }

        Appointment appointment = new Appointment();
        // If the caller gave no selected_client_id, -1 is used and sent as it is.
        appointment.setClientId(getIntent().getIntExtra("selected_client_id", -1));
        appointment.setAppointmentDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()));
        // Zero-padded, so hour 9 and minute 5 become "09:05"; Locale.US keeps the digits ASCII.
        appointment.setAppointmentTime(String.format(Locale.US, "%02d:%02d",
                hourPicker.getValue(), minutePicker.getValue()));
        appointment.setComment(((EditText) findViewById(R.id.commentEditText)).getText().toString().trim());
        // Each new booking is sent with the status scheduled.
        appointment.setStatus("scheduled");
        appointment.setSendNotification(((Switch) findViewById(R.id.notificationSwitch)).isChecked());
        appointment.setServices(services);

        try {
            dataManager.getApiService().addAppointment(SyncManager.appointmentToJson(appointment),
                    new ApiService.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // The server can answer without a transport error and still report
                            // failure. A missing success field counts as failure, and its error
                            // text or a default message goes to the onError toast.
                            if (!result.optBoolean("success", false)) {
                                onError(result.optString("error", "Ошибка сохранения записи"));
                                return;
                            }
                            Toast.makeText(ClientRegistrationActivity.this, "Клиент записан", Toast.LENGTH_SHORT).show();
                            // Starts a reload so the screen listening to the data manager picks up
                            // the new appointment; this screen then closes.
                            dataManager.loadData();
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(ClientRegistrationActivity.this, "Ошибка: " + error, Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) {
            // If building the JSON or the call throws, the message is shown and the screen stays
            // open with its input kept.
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
