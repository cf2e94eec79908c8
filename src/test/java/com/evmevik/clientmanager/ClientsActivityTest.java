/*
 * Exercises ClientsActivity under Robolectric against the server. open registers a user, seeds
 * clients and waits for OnlineDataManager to load. Rows are read by measuring and laying out the
 * RecyclerView and collecting the name views. Forms the activity starts are built from the
 * recorded intent, filled in, and their result is fed back with receiveResult. A fake contacts
 * provider serves the contact-picker flow. The last test checks ClientSelectionAdapter on its own,
 * with no server.
 */
package com.evmevik.clientmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmevik.clientmanager.manager.OnlineDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ClientsActivityTest extends ServerBackedTest {

    /**
     * The controller is kept so tests can pause and resume the activity, which makes it reload
     * data added through the API.
     */
    private ActivityController<ClientsActivity> controller;
    private ClientsActivity activity;

    /** Contact 1 has a home and a mobile number, contact 2 none. */
    public static class FakeContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone rows are asked for with the contact id in args[0]. Contact 1 gets a home
            // number and then a mobile number, both non-primary; any other id gets no rows.
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER, Phone.IS_PRIMARY, Phone.TYPE});
                if (args[0].equals("1")) {
                    phones.addRow(new Object[]{"8 495 000-00-00", 0, Phone.TYPE_HOME});
                    phones.addRow(new Object[]{"+7 916 555-44-33", 0, Phone.TYPE_MOBILE});
                }
                return phones;
            }
            // Any other URI is a contact lookup. The id comes from the last path segment: 1 is
            // "Вера", anything else is the contact with no number.
            String id = uri.getLastPathSegment();
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{id, id.equals("1") ? "Вера" : "Без номера"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            // The unused ContentProvider operations return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void open(String... clients) throws Exception {
        registerUser();
        // Phones get the suffix i, so the first client has 89161234560 and the second 89161234561.
        // The search and details tests rely on these numbers.
        for (int i = 0; i < clients.length; i++) addClient(clients[i], "8916123456" + i);
        controller = Robolectric.buildActivity(ClientsActivity.class).setup();
        activity = controller.get();
        await(() -> OnlineDataManager.getInstance(app).isLoaded());
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.clientsRecyclerView);
        // Only laid-out rows exist as children, so the list is made 1600 tall to lay out every
        // client row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // A hidden list means the empty state is showing, so no names are reported.
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // Child order matches names(), so the index of a name selects its row.
        return list().getChildAt(names().indexOf(name));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the client form that ClientsActivity started and hands its result back. */
    private void submitForm(String name, String phone) {
        // The form intent recorded by ClientsActivity is used to build AddClientActivity. A null
        // argument keeps the prefilled field.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AddClientActivity form = Robolectric.buildActivity(AddClientActivity.class, started.intent).setup().get();
        if (name != null) ((EditText) form.findViewById(R.id.nameEditText)).setText(name);
        if (phone != null) ((EditText) form.findViewById(R.id.phoneEditText)).setText(phone);
        form.findViewById(R.id.saveButton).performClick();
        // The form returns RESULT_OK even for bad input. The refusal toasts appear only after the
        // result is handed back, so ClientsActivity does the checks.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    private void chooseFromLongPressMenu(String name, int item) {
        row(name).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Menu item 0 is edit, 1 is delete and 2 is booking.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void theListShowsTheLoadedClientsOrItsEmptyState() throws Exception {
        open();
        assertEquals("Всего: 0", text(R.id.clientsCountText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateLayout).getVisibility());
        assertEquals("Нет добавленных клиентов", text(R.id.emptyStateText));

        addClient("Анна", "+79161234567");
        // Pausing and resuming makes the activity reload, so the client added through the API
        // shows up once the count reaches 1.
        controller.pause().resume();
        await(() -> text(R.id.clientsCountText).equals("Всего: 1"));
        assertEquals(Arrays.asList("Анна"), names());
        // The list formats "+79161234567" as "+7 (916) 123-45-67".
        assertEquals("+7 (916) 123-45-67",
                ((TextView) row("Анна").findViewById(R.id.phoneTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyStateLayout).getVisibility());
    }

    @Test
    public void searchFiltersByNameOrPhone() throws Exception {
        open("Анна", "Борис");
        EditText search = activity.findViewById(R.id.searchEditText);
        // The lower-case query "бор" matches "Борис".
        search.setText("бор");
        assertEquals(Arrays.asList("Борис"), names());
        addClient("Вера", "89031112233");
        controller.pause().resume();
        await(() -> text(R.id.clientsCountText).equals("Всего: 3"));
        // The filter stays in force after the reload: "Вера" is loaded, but only "Борис" matches
        // "бор".
        assertEquals(Arrays.asList("Борис"), names());
        // 89161234560 is the first seeded phone, which belongs to "Анна".
        search.setText("89161234560");
        assertEquals(Arrays.asList("Анна"), names());
        search.setText("zzz");
        assertEquals("Клиенты не найдены", text(R.id.emptyStateText));
        // The count shows all loaded clients, not the filtered ones.
        assertEquals("Всего: 3", text(R.id.clientsCountText));
        search.setText("");
        assertEquals(3, names().size());
    }

    @Test
    public void theSpinnerSortsAToZOrZToA() throws Exception {
        open("Борис", "вера", "Анна");
        assertEquals(Arrays.asList("Анна", "Борис", "вера"), names());
        Spinner sort = activity.findViewById(R.id.sortSpinner);
        sort.setSelection(1);
        // Idling runs the spinner's selection callback, which re-sorts the list.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("вера", "Борис", "Анна"), names());
    }

    @Test
    public void aNewClientIsSentAndListedAndABadOneRefused() throws Exception {
        open();
        activity.findViewById(R.id.btnNewClient).performClick();
        submitForm("", "89161234567");
        assertEquals("Имя клиента не может быть пустым", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnNewClient).performClick();
        // "8 916" is too short and is refused with the phone message.
        submitForm("Анна", "8 916");
        assertEquals("Номер телефона не может быть пустым", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnNewClient).performClick();
        submitForm("Анна", "8 (916) 123-45-67");
        await(() -> names().contains("Анна"));
        // The formatted input "8 (916) 123-45-67" is stored as the digits 89161234567.
        assertEquals("89161234567", OnlineDataManager.getInstance(app).getClients().get(0).getPhone());
    }

    @Test
    public void aPickedContactOpensThePrefilledForm() throws Exception {
        // The permission is granted ahead of time and the fake provider is registered under the
        // contacts authority, so the picker flow reads from FakeContactsProvider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        open();
        activity.findViewById(R.id.btnAddFromContacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri noPhone = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noPhone));
        // Contact 2 has no phone rows, so a toast is shown and no form is started.
        assertEquals("У выбранного контакта нет номера телефона", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());

        Uri vera = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(vera));
        Intent form = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("Вера", form.getStringExtra("name"));
        // Contact 1's home number comes first, yet the mobile number is used, written as
        // "+79165554433".
        assertEquals("+79165554433", form.getStringExtra("phone"));
        // Both arguments are null so the prefilled name and phone are submitted unchanged.
        submitForm(null, null);
        await(() -> names().contains("Вера"));
    }

    @Test
    public void editingThroughTheLongPressMenuUpdatesTheClient() throws Exception {
        open("Анна");
        chooseFromLongPressMenu("Анна", 0);
        Intent edit = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(OnlineDataManager.getInstance(app).getClients().get(0).getId(), edit.getIntExtra("client_id", -1));
        submitForm("Анна Петровна", null);
        await(() -> names().contains("Анна Петровна"));
        // Editing replaces the client in place; it does not add a second one.
        assertEquals(1, names().size());
    }

    @Test
    public void deletingThroughTheLongPressMenuAsksFirst() throws Exception {
        open("Анна", "Борис");
        chooseFromLongPressMenu("Анна", 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete goes ahead only after the confirmation dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> names().equals(Arrays.asList("Борис")));
        assertEquals("Клиент удален", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOpensThatClientsDetails() throws Exception {
        open("Анна", "Борис");
        row("Борис").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ClientDetailsActivity details = Robolectric.buildActivity(ClientDetailsActivity.class, intent).setup().get();
        assertEquals("Борис", ((TextView) details.findViewById(R.id.nameTextView)).getText().toString());
        // The details screen shows the stored phone without the list's formatting.
        assertEquals("89161234561", ((TextView) details.findViewById(R.id.phoneTextView)).getText().toString());
    }

    @Test
    public void theSelectionAdapterStripesRowsAndReportsATap() {
        List<Client> clients = new ArrayList<>();
        for (String name : new String[]{"Анна", "Борис", "Вера"}) {
            Client client = new Client();
            client.setName(name);
            client.setPhone("+79161234567");
            clients.add(client);
        }
        AtomicReference<Client> tapped = new AtomicReference<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The click listener stores the tapped client so the test can check it.
        list.setAdapter(new ClientSelectionAdapter(clients, tapped::set));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        // Rows are striped: even positions are white 0xFFFFFFFF and odd positions 0xFFF8F9FA.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFF8F9FA, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        assertEquals("+7 (916) 123-45-67",
                ((TextView) list.getChildAt(1).findViewById(R.id.phoneTextView)).getText().toString());
        list.getChildAt(1).performClick();
        // The listener receives the same Client object that is in the list, not a copy.
        assertSame(clients.get(1), tapped.get());
        assertNotNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.avatarImageView)).getDrawable());
    }
}
