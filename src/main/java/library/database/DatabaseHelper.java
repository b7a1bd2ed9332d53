/*
 * Keeps one provider profile in a SQLite table and rebuilds the table from scratch on a schema
 * change. open() puts the writable database into the db field that insertProfile, getProfile and
 * getProfileCount all use, so none of them works before it. insertProfile empties the table before
 * inserting, which keeps the table to a single row; getProfile reads the first row back column by
 * column.
 */
package library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import library.model.ProviderProfile;

/**
 * SQLite store of the signed-in provider's profile: one row, replaced on every insert. Call open()
 * before and close() after each use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "provider.db";
    /**
     * Raising this runs onUpgrade, which drops the table together with the stored profile.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PROFILE = "profile";

    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column has no key or constraint; the single-row rule comes only from
        // insertProfile's delete.
        db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (id INTEGER, email TEXT, first_name TEXT,"
                + " last_name TEXT, address TEXT, bio TEXT, zipcode TEXT, picture TEXT, phone TEXT,"
                + " car_model TEXT, car_number TEXT, referral_code TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
        onCreate(db);
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * Replaces the stored profile. Returns the new row id, or -1 on failure.
     */
    public long insertProfile(ProviderProfile profile) {
        ContentValues values = new ContentValues();
        values.put("id", profile.getId());
        values.put("email", profile.getEmail());
        values.put("first_name", profile.getFirstName());
        values.put("last_name", profile.getLastName());
        values.put("address", profile.getAddress());
        values.put("bio", profile.getBio());
        values.put("zipcode", profile.getZipcode());
        values.put("picture", profile.getPicture());
        values.put("phone", profile.getPhone());
        values.put("car_model", profile.getCarModel());
        values.put("car_number", profile.getCarNumber());
        values.put("referral_code", profile.getReferralCode());
        // Delete and insert are separate statements, so if the insert fails, -1 comes back and the
        // table is left empty. The returned value is SQLite's row id, not the profile's id.
        db.delete(TABLE_PROFILE, null, null);
        return db.insert(TABLE_PROFILE, null, values);
    }

    /**
     * The stored profile, or null when there is none.
     */
    public ProviderProfile getProfile() {
        // The limit "1" reads at most one row, whichever one SQLite returns first.
        Cursor cursor = db.query(TABLE_PROFILE, null, null, null, null, null, null, "1");
        ProviderProfile profile = null;
        if (cursor.moveToFirst()) {
            profile = new ProviderProfile();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing; a NULL
            // id reads as 0.
            profile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            profile.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            profile.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("first_name")));
            profile.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("last_name")));
            profile.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
            profile.setBio(cursor.getString(cursor.getColumnIndexOrThrow("bio")));
            profile.setZipcode(cursor.getString(cursor.getColumnIndexOrThrow("zipcode")));
            profile.setPicture(cursor.getString(cursor.getColumnIndexOrThrow("picture")));
            profile.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
            profile.setCarModel(cursor.getString(cursor.getColumnIndexOrThrow("car_model")));
            profile.setCarNumber(cursor.getString(cursor.getColumnIndexOrThrow("car_number")));
            profile.setReferralCode(cursor.getString(cursor.getColumnIndexOrThrow("referral_code")));
        }
        cursor.close();
        return profile;
    }

    public int getProfileCount() {
        // Counts rows with DatabaseUtils; the result is 0 or 1 as long as only insertProfile
        // writes to the table.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_PROFILE);
    }
}
