/*
 * Defines the customsettings.db schema, version 3: one products table of name and value text.
 * _name is unique but may be null and value is required, so each name maps to at most one value.
 */
package com.newland.nlscan.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UnrecoverableDBHelper extends SQLiteOpenHelper {
    private static final String TAG = UnrecoverableDBHelper.class.getSimpleName();
    private static final String DB_NAME = "customsettings.db";
    private static final int VERSION = 3;
    public static final String ID = "_id";
    public static final String NAME = "_name";
    public static final String VALUE = "value";

    public static final String SET_TABLE_NAME = "products";
    private static final String CREATE_TABLE_SETTINGS = "create table " + SET_TABLE_NAME
            + "(" + ID + " integer primary key autoincrement, "
            + NAME + " text unique, "
            + VALUE + " text not null)";

    public UnrecoverableDBHelper(Context context){
        super(context, DB_NAME, null, VERSION);
        Log.d(TAG, "UnrecoverableDBHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SETTINGS);
        Log.d(TAG, "onCreate ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 2 creates the products table; other old versions keep their
        // existing schema.
        switch (oldVersion) {
            case 2:
                db.execSQL(CREATE_TABLE_SETTINGS);
                break;
        }


    }

}
