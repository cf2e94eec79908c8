/*
 * Drives the services list and its add/edit form. The list screen starts the form, and the test
 * builds the form from that started intent, fills it and saves it. It then pauses and resumes the
 * list so the list shows the server's current data. Messages are read from the latest toast, and
 * await polls because saving and loading finish later on the main looper.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ServicesActivityTest extends ServerBackedTest {

    /**
     * Kept so tests can pause and resume the same list screen to make it reload.
     */
    private ActivityController<ServicesActivity> controller;

    private ServicesActivity open() {
        // A fresh user each time, so the list starts empty.
        registerUser();
        controller = Robolectric.buildActivity(ServicesActivity.class).setup();
        return controller.get();
    }

    /**
     * Each row as "name price" in display order, e.g. "Стрижка 1500 руб.".
     */
    private List<String> rows() {
        LinearLayout container = controller.get().findViewById(R.id.servicesContainer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(((TextView) container.getChildAt(i).findViewById(R.id.serviceName)).getText() + " "
                    + ((TextView) container.getChildAt(i).findViewById(R.id.priceTextView)).getText());
        }
        return rows;
    }

    /** Fills and saves the AddServiceActivity that the screen started, then comes back to it. */
    private AddServiceActivity save(Intent started, String name, String price) {
        // Built from the intent the list started, so an edit form gets the extras of the tapped
        // service.
        AddServiceActivity form = Robolectric.buildActivity(AddServiceActivity.class, started).setup().get();
        ((EditText) form.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) form.findViewById(R.id.priceEditText)).setText(price);
        form.findViewById(R.id.btnSaveService).performClick();
        return form;
    }

    @Test
    public void aServiceAddedFromTheListAppearsInIt() {
        ServicesActivity services = open();
        services.findViewById(R.id.btnAddService).performClick();
        AddServiceActivity form = save(shadowOf(services).getNextStartedActivity(), "Стрижка", "1500 руб.");
        // The save completes asynchronously, so the test waits until the form closes before
        // checking its toast.
        await(form::isFinishing);
        assertEquals("Услуга добавлена", ShadowToast.getTextOfLatestToast());
        // Resuming makes the list reload and show the new row.
        controller.pause().resume();
        await(() -> rows().contains("Стрижка 1500 руб."));
    }

    @Test
    public void aTappedServiceIsEditedAndShownWithItsNewPrice() throws Exception {
        ServicesActivity services = open();
        // Added straight through the API behind the open screen, so the resume is needed before it
        // shows.
        addService("Маникюр", "1200 руб.");
        controller.pause().resume();
        await(() -> rows().size() == 1);

        ((LinearLayout) services.findViewById(R.id.servicesContainer)).getChildAt(0).performClick();
        Intent edit = shadowOf(services).getNextStartedActivity();
        // The edit intent carries the tapped service's current price.
        assertEquals("1200 руб.", edit.getStringExtra("price"));
        AddServiceActivity form = save(edit, "Маникюр", "1300 руб.");
        await(form::isFinishing);
        assertEquals("Услуга обновлена", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        await(() -> rows().contains("Маникюр 1300 руб."));
        // Still one row: the save replaced the service instead of adding another.
        assertEquals(1, rows().size());
    }

    @Test
    public void anEmptyNameOrPriceIsRefused() {
        open();
        // A bare intent with no extras opens the form for a new service.
        AddServiceActivity form = save(new Intent(app, AddServiceActivity.class), "", "1500");
        assertEquals("Введите название услуги", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.nameEditText)).setText("Стрижка");
        ((EditText) form.findViewById(R.id.priceEditText)).setText(" ");
        form.findViewById(R.id.btnSaveService).performClick();
        // A price of only a space is refused like an empty name.
        assertEquals("Введите стоимость услуги", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Neither refused save reached the server.
        assertTrue(call(api()::getServices).optJSONArray("services").length() == 0);
    }
}
