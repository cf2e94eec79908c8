/*
 * Stores clients, services, appointments and the link rows that attach services to appointments in
 * SQLite, through Android's SQLiteOpenHelper. onCreate builds the four tables and seeds three
 * services, and onUpgrade drops them all and reruns onCreate. Each public method gets the database
 * from the helper, runs one query or one transaction, and closes it in finally. Cursor rows become
 * Client, Service, ServiceItem, Appointment or ClientServiceHistory objects. The appointment
 * readers call getServicesForAppointment for every row while their own cursor is still open, so
 * the two share one database object. Errors are logged and become -1, 0, false, null, or an empty
 * or partly filled list, rather than being thrown.
 */
package com.evmevik.clientmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Several constants hold the same text ("id", "name", "comment", "created_at"), and the join
 * queries spell names such as a.client_id, s.id and asr.service_comment literally. Renaming a
 * column therefore means editing both the constant and every literal that spells it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * When this number rises, SQLiteOpenHelper calls onUpgrade on existing installs, and onUpgrade
     * here drops every table. All stored clients, services and appointments are then replaced by
     * an empty schema with the seed services.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "ClientManager.db";

    // Table names
    private static final String TABLE_CLIENTS = "clients";
    private static final String TABLE_SERVICES = "services";
    private static final String TABLE_APPOINTMENTS = "appointments";
    private static final String TABLE_APPOINTMENT_SERVICES = "appointment_services";

    // Common column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_COMMENT = "comment";
    private static final String COLUMN_CREATED_AT = "created_at";

    // Client table columns
    private static final String COLUMN_PHONE = "phone";
    private static final String COLUMN_VK = "vk";
    private static final String COLUMN_INSTAGRAM = "instagram";
    private static final String COLUMN_AVATAR_URI = "avatar_uri";
    private static final String COLUMN_AVATAR_BYTES = "avatar_bytes";

    /**
     * These equal the common constants ("id", "name", "created_at"), so the cursor readers can
     * resolve s.id, s.name and a.* columns through either set.
     */
    private static final String COLUMN_SERVICE_ID = "id";
    private static final String COLUMN_SERVICE_NAME = "name";
    private static final String COLUMN_SERVICE_PRICE = "price";
    private static final String COLUMN_SERVICE_DESCRIPTION = "description";
    private static final String COLUMN_SERVICE_DURATION = "duration";
    private static final String COLUMN_SERVICE_CREATED_AT = "created_at";

    // Appointment table columns
    private static final String COLUMN_APPOINTMENT_ID = "id";
    private static final String COLUMN_APPOINTMENT_CLIENT_ID = "client_id";
    private static final String COLUMN_APPOINTMENT_DATE = "appointment_date";
    private static final String COLUMN_APPOINTMENT_TIME = "appointment_time";
    private static final String COLUMN_APPOINTMENT_COMMENT = "comment";
    private static final String COLUMN_APPOINTMENT_NOTIFICATION = "send_notification";
    private static final String COLUMN_APPOINTMENT_STATUS = "status";
    private static final String COLUMN_APPOINTMENT_CREATED_AT = "created_at";

    // Appointment services table columns
    private static final String COLUMN_APPOINTMENT_SERVICES_ID = "id";
    private static final String COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID = "appointment_id";
    private static final String COLUMN_APPOINTMENT_SERVICES_SERVICE_ID = "service_id";
    /**
     * The per-link note for one service on one appointment. getClientServiceHistory builds a
     * COALESCE result under this same name, so its reader finds it the same way.
     */
    private static final String COLUMN_APPOINTMENT_SERVICES_COMMENT = "service_comment";

    /**
     * SQLiteOpenHelper opens lazily: nothing is created until the first getReadableDatabase or
     * getWritableDatabase call, and that call runs onCreate or onUpgrade as needed.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file has no schema yet, and again from onUpgrade. Tables go in the
     * order clients, services, appointments, links, and the seed rows are added only after the
     * services table exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create clients table
        String CREATE_CLIENTS_TABLE = "CREATE TABLE " + TABLE_CLIENTS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NAME + " TEXT NOT NULL,"
                + COLUMN_PHONE + " TEXT NOT NULL," + COLUMN_VK + " TEXT,"
                + COLUMN_INSTAGRAM + " TEXT," + COLUMN_COMMENT + " TEXT,"
                + COLUMN_AVATAR_URI + " TEXT," + COLUMN_AVATAR_BYTES + " BLOB,"
                + COLUMN_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
        // name and phone are NOT NULL, so a client missing either is rejected and addClient
        // returns -1. created_at fills itself with SQLite's UTC time of insert and drives the
        // newest-first order of the client lists.
        db.execSQL(CREATE_CLIENTS_TABLE);

        // Create services table
        String CREATE_SERVICES_TABLE = "CREATE TABLE " + TABLE_SERVICES + "("
                + COLUMN_SERVICE_ID + " TEXT PRIMARY KEY," + COLUMN_SERVICE_NAME + " TEXT NOT NULL,"
                + COLUMN_SERVICE_PRICE + " TEXT," + COLUMN_SERVICE_DESCRIPTION + " TEXT,"
                + COLUMN_SERVICE_DURATION + " INTEGER DEFAULT 0,"
                + COLUMN_SERVICE_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
        // The service id is TEXT and is supplied by the caller, not generated, so inserting an id
        // that already exists fails with -1. Price is text, so a value such as 1500 руб. is kept
        // as written and cannot be summed or compared numerically in SQL. No method here writes
        // duration, so it stays at its default 0.
        db.execSQL(CREATE_SERVICES_TABLE);

        // Create appointments table
        String CREATE_APPOINTMENTS_TABLE = "CREATE TABLE " + TABLE_APPOINTMENTS + "("
                + COLUMN_APPOINTMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_APPOINTMENT_CLIENT_ID + " INTEGER NOT NULL,"
                + COLUMN_APPOINTMENT_DATE + " TEXT NOT NULL,"
                + COLUMN_APPOINTMENT_TIME + " TEXT NOT NULL,"
                + COLUMN_APPOINTMENT_COMMENT + " TEXT,"
                + COLUMN_APPOINTMENT_NOTIFICATION + " INTEGER DEFAULT 0,"
                + COLUMN_APPOINTMENT_STATUS + " TEXT DEFAULT 'scheduled',"
                + COLUMN_APPOINTMENT_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "FOREIGN KEY(" + COLUMN_APPOINTMENT_CLIENT_ID + ") REFERENCES " + TABLE_CLIENTS + "(" + COLUMN_ID + ")" + ")";
        // Date and time are separate NOT NULL text columns, and send_notification holds a boolean
        // as 1 or 0. No method in this class writes status, so every row keeps the default
        // 'scheduled'.
        db.execSQL(CREATE_APPOINTMENTS_TABLE);

        // Create appointment services table with comment column
        String CREATE_APPOINTMENT_SERVICES_TABLE = "CREATE TABLE " + TABLE_APPOINTMENT_SERVICES + "("
                + COLUMN_APPOINTMENT_SERVICES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID + " INTEGER NOT NULL,"
                + COLUMN_APPOINTMENT_SERVICES_SERVICE_ID + " TEXT NOT NULL,"
                + COLUMN_APPOINTMENT_SERVICES_COMMENT + " TEXT,"
                + "FOREIGN KEY(" + COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID + ") REFERENCES " + TABLE_APPOINTMENTS + "(" + COLUMN_ID + ") ON DELETE CASCADE,"
                + "FOREIGN KEY(" + COLUMN_APPOINTMENT_SERVICES_SERVICE_ID + ") REFERENCES " + TABLE_SERVICES + "(" + COLUMN_SERVICE_ID + ")" + ")";
        // No uniqueness constraint covers the appointment_id and service_id pair, so the same
        // service may be linked to one appointment more than once.
        db.execSQL(CREATE_APPOINTMENT_SERVICES_TABLE);

        // Seeding uses the db handed to onCreate, so a new or rebuilt database starts with the
        // three services unless seeding throws, which is only logged.
        addDefaultServices(db);

        Log.d("DatabaseHelper", "Database created successfully with avatar_bytes column (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Drops run in reverse creation order: links, then appointments, services and clients.
        // onCreate then rebuilds empty tables and re-adds the seeds; no old rows are copied over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPOINTMENT_SERVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPOINTMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENTS);
        onCreate(db);
    }

    /**
     * Takes db as a parameter instead of calling getWritableDatabase, because calling that from
     * inside onCreate would re-enter the helper while it is still opening and throw.
     */
    private void addDefaultServices(SQLiteDatabase db) {
        try {
            Service service1 = new Service("Стрижка", "1500 руб.", "Классическая стрижка");
            ContentValues values1 = new ContentValues();
            // The id comes from the Service object as built by its constructor. The Service
            // comment goes into the description column.
            values1.put(COLUMN_SERVICE_ID, service1.getId());
            values1.put(COLUMN_SERVICE_NAME, service1.getName());
            values1.put(COLUMN_SERVICE_PRICE, service1.getPrice());
            values1.put(COLUMN_SERVICE_DESCRIPTION, service1.getComment());
            // insert reports a rejected row with -1 instead of throwing, so the next seed is still
            // tried. Only a thrown exception reaches the catch, and that skips any remaining
            // seeds.
            db.insert(TABLE_SERVICES, null, values1);

            Service service2 = new Service("Окрашивание", "3000 руб.", "Полное окрашивание");
            ContentValues values2 = new ContentValues();
            values2.put(COLUMN_SERVICE_ID, service2.getId());
            values2.put(COLUMN_SERVICE_NAME, service2.getName());
            values2.put(COLUMN_SERVICE_PRICE, service2.getPrice());
            values2.put(COLUMN_SERVICE_DESCRIPTION, service2.getComment());
            db.insert(TABLE_SERVICES, null, values2);

            Service service3 = new Service("Маникюр", "1200 руб.", "Классический маникюр");
            ContentValues values3 = new ContentValues();
            values3.put(COLUMN_SERVICE_ID, service3.getId());
            values3.put(COLUMN_SERVICE_NAME, service3.getName());
            values3.put(COLUMN_SERVICE_PRICE, service3.getPrice());
            values3.put(COLUMN_SERVICE_DESCRIPTION, service3.getComment());
            db.insert(TABLE_SERVICES, null, values3);

            Log.d("DatabaseHelper", "Default services added successfully");
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error adding default services: " + e.getMessage());
        }
    }

    /**
     * Maps each editable Client field to a column and inserts one row. It returns the new row id,
     * or -1 when insert rejects the row (for example a null name or phone) or throws. The client's
     * own id is not written, so SQLite assigns one and the caller must use the returned value.
     */
    public long addClient(Client client) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, client.getName());
        values.put(COLUMN_PHONE, client.getPhone());
        values.put(COLUMN_VK, client.getVk());
        values.put(COLUMN_INSTAGRAM, client.getInstagram());
        values.put(COLUMN_COMMENT, client.getComment());
        values.put(COLUMN_AVATAR_URI, client.getAvatarUri());
        // The avatar can be held both as a URI string and as raw BLOB bytes. Both columns accept
        // null.
        values.put(COLUMN_AVATAR_BYTES, client.getAvatarBytes());

        long id = -1;
        try {
            id = db.insert(TABLE_CLIENTS, null, values);
            Log.d("DatabaseHelper", "Client added: " + client.getName() + ", ID: " + id);
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error adding client: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing here releases this call's use of the database; the next method call reopens
            // it through the helper.
            db.close();
        }
        return id;
    }

    /**
     * Returns all clients, newest created_at first. Rows inserted within the same second share a
     * timestamp and have no defined order among themselves. An exception partway through returns
     * the clients read up to that point.
     */
    public List<Client> getAllClients() {
        List<Client> clientList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_CLIENTS + " ORDER BY " + COLUMN_CREATED_AT + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);
            // moveToFirst is false on an empty result, which skips the do-while loop. Without this
            // check the loop body would read from an invalid cursor position.
            if (cursor.moveToFirst()) {
                do {
                    Client client = new Client();
                    // Columns are looked up by name against SELECT *, so a renamed column throws
                    // IllegalArgumentException, which the catch only logs.
                    client.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                    client.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
                    client.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PHONE)));
                    client.setVk(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VK)));
                    client.setInstagram(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSTAGRAM)));
                    client.setComment(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMMENT)));
                    client.setAvatarUri(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_URI)));
                    client.setAvatarBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_BYTES)));
                    // The drawable id is not stored in the table. Every loaded client gets
                    // ic_person set in memory here, and getClient and searchClients do the same.
                    client.setAvatarResId(R.drawable.ic_person);

                    clientList.add(client);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting all clients: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return clientList;
    }

    /**
     * Looks up one client by primary key with an explicit column list that leaves out created_at.
     * The int is bound as text, for example 7 becomes "7", and the INTEGER column's affinity makes
     * it compare equal to the stored 7.
     */
    public Client getClient(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Client client = null;

        try {
            cursor = db.query(TABLE_CLIENTS,
                    new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_PHONE, COLUMN_VK, COLUMN_INSTAGRAM, COLUMN_COMMENT, COLUMN_AVATAR_URI, COLUMN_AVATAR_BYTES},
                    COLUMN_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            // A missing id or a query error returns null.
            if (cursor != null && cursor.moveToFirst()) {
                client = new Client();
                client.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                client.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
                client.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PHONE)));
                client.setVk(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VK)));
                client.setInstagram(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSTAGRAM)));
                client.setComment(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMMENT)));
                client.setAvatarUri(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_URI)));
                client.setAvatarBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_BYTES)));
                client.setAvatarResId(R.drawable.ic_person);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting client: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return client;
    }

    /**
     * Overwrites every client column for the row whose id is client.getId(), nulls included, so
     * null avatar bytes clear a stored avatar. Returns the number of rows changed; 0 means no row
     * has that id or the update threw.
     */
    public int updateClient(Client client) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, client.getName());
        values.put(COLUMN_PHONE, client.getPhone());
        values.put(COLUMN_VK, client.getVk());
        values.put(COLUMN_INSTAGRAM, client.getInstagram());
        values.put(COLUMN_COMMENT, client.getComment());
        values.put(COLUMN_AVATAR_URI, client.getAvatarUri());
        values.put(COLUMN_AVATAR_BYTES, client.getAvatarBytes());

        int result = 0;
        try {
            result = db.update(TABLE_CLIENTS, values, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(client.getId())});
            Log.d("DatabaseHelper", "Client updated: " + client.getName() + ", result: " + result);
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error updating client: " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Deletes only from the clients table and returns nothing, so the caller cannot tell whether a
     * row matched. The appointment readers' LEFT JOIN yields a null client_name for any
     * appointment whose client row is missing.
     */
    public void deleteClient(Client client) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_CLIENTS, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(client.getId())});
            Log.d("DatabaseHelper", "Client deleted: " + client.getName());
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error deleting client: " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Cleans the given phone with PhoneNumberTextWatcher.cleanPhoneNumber and looks for an exact
     * match in the phone column. addClient stores the phone exactly as the Client holds it, so a
     * match needs the stored value to already be in that cleaned form. Any error leaves the result
     * false.
     */
    public boolean isClientExists(String phone) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        boolean exists = false;
        try {
            String cleanPhone = PhoneNumberTextWatcher.cleanPhoneNumber(phone);
            cursor = db.query(TABLE_CLIENTS, new String[]{COLUMN_ID},
                    COLUMN_PHONE + " = ?", new String[]{cleanPhone}, null, null, null, null);
            exists = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error checking client existence: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return exists;
    }

    /**
     * Wraps the query in % to match it as a substring of name or phone; for example "89" becomes
     * %89% and finds every phone containing 89. An empty query gives %%, which returns every
     * client because both columns are NOT NULL. Typed % or _ characters act as LIKE wildcards.
     * SQLite's LIKE ignores case only for ASCII letters, so Cyrillic names match case-sensitively.
     */
    public List<Client> searchClients(String query) {
        List<Client> clientList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            String searchQuery = "SELECT * FROM " + TABLE_CLIENTS +
                    " WHERE " + COLUMN_NAME + " LIKE ? OR " + COLUMN_PHONE + " LIKE ?" +
                    " ORDER BY " + COLUMN_CREATED_AT + " DESC";
            cursor = db.rawQuery(searchQuery, new String[]{"%" + query + "%", "%" + query + "%"});

            if (cursor.moveToFirst()) {
                do {
                    Client client = new Client();
                    client.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                    client.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
                    client.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PHONE)));
                    client.setVk(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VK)));
                    client.setInstagram(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSTAGRAM)));
                    client.setComment(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMMENT)));
                    client.setAvatarUri(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_URI)));
                    client.setAvatarBytes(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_AVATAR_BYTES)));
                    client.setAvatarResId(R.drawable.ic_person);

                    clientList.add(client);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error searching clients: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return clientList;
    }

    /**
     * Loads SELECT * and asks the cursor for its row count, which makes the cursor walk all rows.
     * An empty table gives 0, and an error also leaves 0.
     */
    public int getClientsCount() {
        String countQuery = "SELECT * FROM " + TABLE_CLIENTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting clients count: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Inserts a service under its caller-supplied text id; created_at and duration take their
     * defaults. The returned number is SQLite's internal rowid, not the text id. It is -1 when
     * insert rejects the row, for instance on a taken id or a null name.
     */
    public long addService(Service service) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVICE_ID, service.getId());
        values.put(COLUMN_SERVICE_NAME, service.getName());
        values.put(COLUMN_SERVICE_PRICE, service.getPrice());
        values.put(COLUMN_SERVICE_DESCRIPTION, service.getComment());

        long result = -1;
        try {
            result = db.insert(TABLE_SERVICES, null, values);
            Log.d("DatabaseHelper", "Service added: " + service.getName());
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error adding service: " + e.getMessage());
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Each row goes through the three-argument Service constructor, then setId replaces the id
     * with the stored one. Rows come newest created_at first, and seed rows made in the same
     * second have no defined order.
     */
    public List<Service> getAllServices() {
        List<Service> serviceList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_SERVICES + " ORDER BY " + COLUMN_SERVICE_CREATED_AT + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_NAME));
                    String price = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_PRICE));
                    String comment = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_DESCRIPTION));

                    Service service = new Service(name, price, comment);
                    service.setId(id);
                    serviceList.add(service);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting all services: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return serviceList;
    }

    /**
     * Returns the service whose text id equals the argument exactly, or null when none matches or
     * the query throws.
     */
    public Service getService(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Service service = null;

        try {
            cursor = db.query(TABLE_SERVICES,
                    new String[]{COLUMN_SERVICE_ID, COLUMN_SERVICE_NAME, COLUMN_SERVICE_PRICE, COLUMN_SERVICE_DESCRIPTION},
                    COLUMN_SERVICE_ID + "=?",
                    new String[]{id}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String serviceId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_NAME));
                String price = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_PRICE));
                String comment = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_DESCRIPTION));

                service = new Service(name, price, comment);
                service.setId(serviceId);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting service: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return service;
    }

    /**
     * Writes name, price and description for the row matching service.getId(); the id itself
     * cannot be changed this way. Returns the number of rows changed, which is 0 when none matched
     * or on error.
     */
    public int updateService(Service service) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVICE_NAME, service.getName());
        values.put(COLUMN_SERVICE_PRICE, service.getPrice());
        values.put(COLUMN_SERVICE_DESCRIPTION, service.getComment());

        int result = 0;
        try {
            result = db.update(TABLE_SERVICES, values, COLUMN_SERVICE_ID + " = ?",
                    new String[]{service.getId()});
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error updating service: " + e.getMessage());
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Deletes the service row only, leaving any link rows in appointment_services that name it.
     * getServicesForAppointment's INNER JOIN then leaves those links out of appointment service
     * lists.
     */
    public void deleteService(Service service) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_SERVICES, COLUMN_SERVICE_ID + " = ?",
                    new String[]{service.getId()});
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error deleting service: " + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Compares names with =, which in SQLite is case-sensitive, so "Стрижка" and "стрижка" count
     * as different services. Any error leaves the result false.
     */
    public boolean isServiceExists(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        boolean exists = false;
        try {
            cursor = db.query(TABLE_SERVICES, new String[]{COLUMN_SERVICE_ID},
                    COLUMN_SERVICE_NAME + " = ?", new String[]{name}, null, null, null, null);
            exists = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error checking service existence: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return exists;
    }

    /**
     * Uses the same substring search as searchClients, but over name and description. A null
     * description never matches LIKE, but the row can still match through its name. An empty query
     * returns every service because name is NOT NULL.
     */
    public List<Service> searchServices(String query) {
        List<Service> serviceList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            String searchQuery = "SELECT * FROM " + TABLE_SERVICES +
                    " WHERE " + COLUMN_SERVICE_NAME + " LIKE ? OR " + COLUMN_SERVICE_DESCRIPTION + " LIKE ?" +
                    " ORDER BY " + COLUMN_SERVICE_CREATED_AT + " DESC";
            cursor = db.rawQuery(searchQuery, new String[]{"%" + query + "%", "%" + query + "%"});

            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_NAME));
                    String price = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_PRICE));
                    String comment = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SERVICE_DESCRIPTION));

                    Service service = new Service(name, price, comment);
                    service.setId(id);
                    serviceList.add(service);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error searching services: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return serviceList;
    }

    /**
     * Uses the same full-scan count as getClientsCount, here over the services table.
     */
    public int getServicesCount() {
        String countQuery = "SELECT * FROM " + TABLE_SERVICES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting services count: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Inserts the appointment and one link row per ServiceItem inside one transaction and returns
     * the new appointment id or -1. Only client.getId() is read from client. If the appointment
     * insert returns -1, the loop is skipped and the empty transaction still commits. An exception
     * resets appointmentId, and because setTransactionSuccessful was not reached, endTransaction
     * rolls back every row already inserted.
     */
    public long saveAppointment(Client client, List<ServiceItem> services, String date, String time, String comment, boolean sendNotification) {
        SQLiteDatabase db = this.getWritableDatabase();
        long appointmentId = -1;

        try {
            db.beginTransaction();

            ContentValues appointmentValues = new ContentValues();
            appointmentValues.put(COLUMN_APPOINTMENT_CLIENT_ID, client.getId());
            appointmentValues.put(COLUMN_APPOINTMENT_DATE, date);
            appointmentValues.put(COLUMN_APPOINTMENT_TIME, time);
            appointmentValues.put(COLUMN_APPOINTMENT_COMMENT, comment);
            // The readers treat exactly 1 as true, so the flag is stored as 1 or 0.
            appointmentValues.put(COLUMN_APPOINTMENT_NOTIFICATION, sendNotification ? 1 : 0);

            appointmentId = db.insert(TABLE_APPOINTMENTS, null, appointmentValues);

            if (appointmentId != -1) {
                // An empty list saves an appointment with no link rows. A null list throws
                // NullPointerException here, which the catch turns into a rollback and -1.
                for (ServiceItem service : services) {
                    ContentValues serviceValues = new ContentValues();
                    serviceValues.put(COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID, appointmentId);
                    serviceValues.put(COLUMN_APPOINTMENT_SERVICES_SERVICE_ID, service.getId());
                    serviceValues.put(COLUMN_APPOINTMENT_SERVICES_COMMENT, service.getComment());

                    db.insert(TABLE_APPOINTMENT_SERVICES, null, serviceValues);
                }
            }

            db.setTransactionSuccessful();
            Log.d("DatabaseHelper", "Appointment saved successfully - ID: " + appointmentId);

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error saving appointment: " + e.getMessage());
            appointmentId = -1;
        } finally {
            // endTransaction must run before close: it commits when setTransactionSuccessful was
            // called and rolls back otherwise.
            db.endTransaction();
            db.close();
        }

        return appointmentId;
    }

    /**
     * Deletes the link rows first, then the appointment, in one transaction so both deletes commit
     * together. Returns true only when an appointment row was actually removed.
     */
    public boolean deleteAppointment(int appointmentId) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;

        try {
            db.beginTransaction();

            db.delete(TABLE_APPOINTMENT_SERVICES,
                    COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID + " = ?",
                    new String[]{String.valueOf(appointmentId)});

            int deletedAppointments = db.delete(TABLE_APPOINTMENTS,
                    COLUMN_APPOINTMENT_ID + " = ?",
                    new String[]{String.valueOf(appointmentId)});

            // The transaction commits even when no appointment matched. In that case any link rows
            // carrying that id are still deleted, and the method returns false.
            db.setTransactionSuccessful();
            success = deletedAppointments > 0;

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error deleting appointment: " + e.getMessage());
            success = false;
        } finally {
            db.endTransaction();
            db.close();
        }
        return success;
    }

    /**
     * Lists every appointment ordered by date, then time, both compared as text. For example
     * "09:30" sorts before "10:00", but "9:30" sorts after it.
     */
    public List<Appointment> getAppointmentsWithDetails() {
        List<Appointment> appointmentList = new ArrayList<>();
        // The LEFT JOIN keeps appointments whose client row is gone, with client_name null. Only
        // c.name is taken from clients, so the id column read below is always the appointment's
        // own.
        String appointmentQuery = "SELECT a.*, c.name as client_name " +
                "FROM " + TABLE_APPOINTMENTS + " a " +
                "LEFT JOIN " + TABLE_CLIENTS + " c ON a.client_id = c.id " +
                "ORDER BY a.appointment_date ASC, a.appointment_time ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor appointmentCursor = null;

        try {
            appointmentCursor = db.rawQuery(appointmentQuery, null);

            if (appointmentCursor.moveToFirst()) {
                do {
                    int appointmentId = appointmentCursor.getInt(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_ID));
                    int clientId = appointmentCursor.getInt(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_CLIENT_ID));
                    String clientName = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow("client_name"));
                    String appointmentDate = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_DATE));
                    String appointmentTime = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_TIME));
                    String status = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_STATUS));
                    String comment = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_COMMENT));
                    boolean sendNotification = appointmentCursor.getInt(appointmentCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_NOTIFICATION)) == 1;

                    // A second query runs for each row while appointmentCursor is still open, so N
                    // appointments cost N+1 queries on the same database object.
                    List<ServiceItem> services = getServicesForAppointment(appointmentId);

                    Appointment appointment = new Appointment();
                    appointment.setId(appointmentId);
                    appointment.setClientId(clientId);
                    appointment.setClientName(clientName);
                    appointment.setAppointmentDate(appointmentDate);
                    appointment.setAppointmentTime(appointmentTime);
                    appointment.setStatus(status);
                    appointment.setComment(comment);
                    appointment.setSendNotification(sendNotification);
                    appointment.setServices(services);

                    appointmentList.add(appointment);
                } while (appointmentCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting appointments with details: " + e.getMessage());
        } finally {
            if (appointmentCursor != null) appointmentCursor.close();
            db.close();
        }
        return appointmentList;
    }

    /**
     * Returns the services linked to one appointment and picks the comment for each link. The
     * INNER JOIN drops link rows whose service id matches no service, and with no ORDER BY the
     * order is whatever SQLite returns.
     */
    private List<ServiceItem> getServicesForAppointment(int appointmentId) {
        List<ServiceItem> services = new ArrayList<>();
        String serviceQuery = "SELECT s.id, s.name, s.price, s.description, asr.service_comment as service_comment " +
                "FROM " + TABLE_SERVICES + " s " +
                "INNER JOIN " + TABLE_APPOINTMENT_SERVICES + " asr ON s.id = asr.service_id " +
                "WHERE asr.appointment_id = ?";

        // The callers still read their own cursor on this shared database, so this call takes a
        // reference of its own for the close below to release.
        SQLiteDatabase db = this.getWritableDatabase();
        db.acquireReference();
        Cursor serviceCursor = null;

        try {
            serviceCursor = db.rawQuery(serviceQuery, new String[]{String.valueOf(appointmentId)});

            if (serviceCursor.moveToFirst()) {
                do {
                    // s.id, s.name and the aliased service_comment come back under the plain names
                    // that the shared constants hold, which is how these lookups resolve.
                    String id = serviceCursor.getString(serviceCursor.getColumnIndexOrThrow(COLUMN_SERVICE_ID));
                    String name = serviceCursor.getString(serviceCursor.getColumnIndexOrThrow(COLUMN_SERVICE_NAME));
                    String price = serviceCursor.getString(serviceCursor.getColumnIndexOrThrow(COLUMN_SERVICE_PRICE));
                    String description = serviceCursor.getString(serviceCursor.getColumnIndexOrThrow(COLUMN_SERVICE_DESCRIPTION));
                    String serviceComment = serviceCursor.getString(serviceCursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_SERVICES_COMMENT));

                    // A link comment that is not blank wins; otherwise the service description is
                    // used. For example, "  " trims to empty and falls back to the description,
                    // while "short" is kept. getClientServiceHistory differs: its COALESCE falls
                    // back only on null.
                    String finalComment = (serviceComment != null && !serviceComment.trim().isEmpty())
                            ? serviceComment
                            : description;

                    ServiceItem serviceItem = new ServiceItem(id, name, price, finalComment);
                    services.add(serviceItem);
                } while (serviceCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting services for appointment: " + e.getMessage());
        } finally {
            if (serviceCursor != null) serviceCursor.close();
            db.close();
        }
        return services;
    }

    /**
     * Replaces an appointment's service list in one transaction: it deletes all its link rows,
     * then inserts one per item. It returns true only when every insert succeeded, and an empty
     * list leaves the appointment with no services and still returns true. The appointment's
     * existence is not checked, so an unknown id still receives link rows.
     */
    public boolean updateAppointmentServices(int appointmentId, List<ServiceItem> services) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;

        try {
            db.beginTransaction();

            db.delete(TABLE_APPOINTMENT_SERVICES,
                    COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID + " = ?",
                    new String[]{String.valueOf(appointmentId)});

            for (ServiceItem service : services) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_APPOINTMENT_SERVICES_APPOINTMENT_ID, appointmentId);
                values.put(COLUMN_APPOINTMENT_SERVICES_SERVICE_ID, service.getId());
                values.put(COLUMN_APPOINTMENT_SERVICES_COMMENT, service.getComment());

                // A -1 means this row was rejected. Returning before setTransactionSuccessful also
                // undoes the delete above, so the previous list is kept.
                long result = db.insert(TABLE_APPOINTMENT_SERVICES, null, values);
                if (result == -1) {
                    // The transaction is rolled back in finally
                    return false;
                }
            }

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error updating appointment services: " + e.getMessage());
            success = false;
        } finally {
            db.endTransaction();
            db.close();
        }
        return success;
    }

    /**
     * Writes only time, comment and send_notification for appointment.getId(); the object's date,
     * client and status are not written. Returns true when a row changed, and false when none
     * matched or the update threw.
     */
    public boolean updateAppointmentBasicInfo(Appointment appointment) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_APPOINTMENT_TIME, appointment.getAppointmentTime());
            values.put(COLUMN_APPOINTMENT_COMMENT, appointment.getComment());
            values.put(COLUMN_APPOINTMENT_NOTIFICATION, appointment.isSendNotification() ? 1 : 0);

            int result = db.update(TABLE_APPOINTMENTS,
                    values,
                    COLUMN_APPOINTMENT_ID + " = ?",
                    new String[]{String.valueOf(appointment.getId())});

            success = result > 0;
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error updating appointment basic info: " + e.getMessage());
            success = false;
        } finally {
            db.close();
        }
        return success;
    }

    /**
     * Works like getAppointmentsWithDetails but only for appointments whose stored date equals the
     * argument exactly. Each Appointment's date is set from the argument, which matches the stored
     * value because of the WHERE clause. Rows are ordered by time text, ascending.
     */
    public List<Appointment> getAppointmentsByDate(String date) {
        List<Appointment> appointmentList = new ArrayList<>();
        String query = "SELECT a.*, c.name as client_name FROM " + TABLE_APPOINTMENTS + " a " +
                "LEFT JOIN " + TABLE_CLIENTS + " c ON a.client_id = c.id " +
                "WHERE a.appointment_date = ? " +
                "ORDER BY a.appointment_time ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{date});

            if (cursor.moveToFirst()) {
                do {
                    int appointmentId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_ID));
                    int clientId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_CLIENT_ID));
                    String clientName = cursor.getString(cursor.getColumnIndexOrThrow("client_name"));
                    String appointmentTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_TIME));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_STATUS));
                    String comment = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_COMMENT));
                    boolean sendNotification = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_NOTIFICATION)) == 1;

                    List<ServiceItem> services = getServicesForAppointment(appointmentId);

                    Appointment appointment = new Appointment();
                    appointment.setId(appointmentId);
                    appointment.setClientId(clientId);
                    appointment.setClientName(clientName);
                    appointment.setAppointmentDate(date);
                    appointment.setAppointmentTime(appointmentTime);
                    appointment.setStatus(status);
                    appointment.setComment(comment);
                    appointment.setSendNotification(sendNotification);
                    appointment.setServices(services);

                    appointmentList.add(appointment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting appointments by date: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return appointmentList;
    }

    /**
     * Reports a slot free when no appointment with exactly this date and time has a status other
     * than 'cancelled'. Example: rows with scheduled and cancelled at that slot count 1, giving
     * false; a single cancelled row counts 0, giving true. A null status is not counted, because
     * NULL != 'cancelled' is not true. available starts as true, so an error reports the slot
     * free.
     */
    public boolean isTimeSlotAvailable(String date, String time) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        boolean available = true;

        try {
            String query = "SELECT COUNT(*) FROM " + TABLE_APPOINTMENTS +
                    " WHERE " + COLUMN_APPOINTMENT_DATE + " = ? AND " +
                    COLUMN_APPOINTMENT_TIME + " = ? AND " +
                    COLUMN_APPOINTMENT_STATUS + " != 'cancelled'";

            cursor = db.rawQuery(query, new String[]{date, time});

            if (cursor.moveToFirst()) {
                // COUNT(*) returns exactly one row, so moveToFirst succeeds whenever the query
                // runs.
                int count = cursor.getInt(0);
                available = count == 0;
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error checking time slot availability: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return available;
    }

    /**
     * Returns the client's appointments newest first, by date then time in descending text order.
     * Each Appointment's clientId is set from the argument, which the WHERE clause guarantees
     * matches.
     */
    public List<Appointment> getAppointmentsByClient(int clientId) {
        List<Appointment> appointmentList = new ArrayList<>();
        String query = "SELECT a.*, c.name as client_name FROM " + TABLE_APPOINTMENTS + " a " +
                "LEFT JOIN " + TABLE_CLIENTS + " c ON a.client_id = c.id " +
                "WHERE a.client_id = ? " +
                "ORDER BY a.appointment_date DESC, a.appointment_time DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(clientId)});

            if (cursor.moveToFirst()) {
                do {
                    int appointmentId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_ID));
                    String clientName = cursor.getString(cursor.getColumnIndexOrThrow("client_name"));
                    String appointmentDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_DATE));
                    String appointmentTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_TIME));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_STATUS));
                    String comment = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_COMMENT));
                    boolean sendNotification = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_APPOINTMENT_NOTIFICATION)) == 1;

                    List<ServiceItem> services = getServicesForAppointment(appointmentId);

                    Appointment appointment = new Appointment();
                    appointment.setId(appointmentId);
                    appointment.setClientId(clientId);
                    appointment.setClientName(clientName);
                    appointment.setAppointmentDate(appointmentDate);
                    appointment.setAppointmentTime(appointmentTime);
                    appointment.setStatus(status);
                    appointment.setComment(comment);
                    appointment.setSendNotification(sendNotification);
                    appointment.setServices(services);

                    appointmentList.add(appointment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting appointments by client: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return appointmentList;
    }

    /**
     * Returns one entry per appointment-service pair, not per appointment: an appointment with
     * three services yields three entries sharing its id, date and time. The INNER JOINs leave out
     * appointments with no link rows and links whose service is missing. No nested query is opened
     * while this cursor is read.
     */
    public List<ClientServiceHistory> getClientServiceHistory(int clientId) {
        List<ClientServiceHistory> historyList = new ArrayList<>();
        String query = "SELECT a.id, a.appointment_date, a.appointment_time, " +
                "s.name, s.price, " +
                "COALESCE(asr.service_comment, s.description) as service_comment " +
                "FROM appointments a " +
                "INNER JOIN appointment_services asr ON a.id = asr.appointment_id " +
                "INNER JOIN services s ON asr.service_id = s.id " +
                "WHERE a.client_id = ? " +
                "ORDER BY a.appointment_date DESC, a.appointment_time DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(clientId)});

            if (cursor.moveToFirst()) {
                do {
                    // a.id is the only id selected, so "id" here always means the appointment id,
                    // and "name" is the service name.
                    int appointmentId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    String appointmentDate = cursor.getString(cursor.getColumnIndexOrThrow("appointment_date"));
                    String appointmentTime = cursor.getString(cursor.getColumnIndexOrThrow("appointment_time"));
                    String serviceName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String servicePrice = cursor.getString(cursor.getColumnIndexOrThrow("price"));
                    String serviceComment = cursor.getString(cursor.getColumnIndexOrThrow("service_comment"));

                    ClientServiceHistory history = new ClientServiceHistory(
                            appointmentId,
                            appointmentDate,
                            appointmentTime,
                            serviceName,
                            servicePrice,
                            serviceComment
                    );

                    historyList.add(history);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting client service history: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        return historyList;
    }

    /**
     * Counts appointments with the same full scan, cancelled ones included.
     */
    public int getAppointmentsCount() {
        String countQuery = "SELECT * FROM " + TABLE_APPOINTMENTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting appointments count: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Needs a non-empty service list and a client row found by getClient; otherwise it returns -1
     * without writing. getClient opens and closes the database before saveAppointment reopens it,
     * so the lookup and the insert are not in one transaction.
     */
    public long addAppointment(Appointment appointment) {
        if (appointment.getServices() != null && !appointment.getServices().isEmpty()) {
            Client client = getClient(appointment.getClientId());
            if (client != null) {
                return saveAppointment(client, appointment.getServices(),
                        appointment.getAppointmentDate(),
                        appointment.getAppointmentTime(),
                        appointment.getComment(),
                        appointment.isSendNotification());
            }
        }
        return -1;
    }

    /**
     * Runs the two updates as separate operations, each opening and closing the database, so the
     * first stays committed if the second fails. Returns 1 only when both succeed. Example: the
     * basic info updates, but getServices() is null, so servicesUpdated stays false and the result
     * is 0 even though the row changed.
     */
    public int updateAppointment(Appointment appointment) {
        // Обновляем базовую информацию
        boolean basicInfoUpdated = updateAppointmentBasicInfo(appointment);

        // Обновляем услуги
        boolean servicesUpdated = false;
        if (appointment.getServices() != null) {
            servicesUpdated = updateAppointmentServices(appointment.getId(), appointment.getServices());
        }

        return (basicInfoUpdated && servicesUpdated) ? 1 : 0;
    }
}
