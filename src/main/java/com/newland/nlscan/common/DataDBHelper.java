/*
 * Defines the usrsettings.db schema, version 3: one lists table of text type and value pairs.
 * Value is unique across the whole table, so a given value can sit under only one type at a time.
 */
package com.newland.nlscan.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataDBHelper extends SQLiteOpenHelper {
    private static final String TAG = DataDBHelper.class.getSimpleName();
    private static final String DB_NAME = "usrsettings.db";
    private static final int VERSION = 3;
    public static final String ID = "_id";
    public static final String TYPE = "type";
    public static final String VALUE = "value";

    public static final String SET_TABLE_NAME = "lists";
    private static final String CREATE_TABLE_SETTINGS = "create table " + SET_TABLE_NAME
            + "(" + ID + " integer primary key autoincrement, "
            + TYPE + " text not null, "
            + VALUE + " text not null unique)";

    public DataDBHelper(Context context){
        super(context, DB_NAME, null, VERSION);
        Log.d(TAG, "DataDBHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SETTINGS);
        Log.d(TAG, "onCreate ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 2 creates the lists table; upgrades from any other old
        // version leave the schema as it is.
        switch (oldVersion) {
            case 2:
                db.execSQL(CREATE_TABLE_SETTINGS);
                break;
        }


    }

}
