/*
 * Key-value store over the products table, opened through UnrecoverableDBHelper with a
 * MyContextWrapper built from /unrecoverable/customdata/. insertOrUpdate and update are
 * synchronized on the instance; getByName is not.
 */
package com.newland.nlscan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UnrecoverableDataSource {
    private static final String TAG = UnrecoverableDataSource.class.getSimpleName();
    private UnrecoverableDBHelper dbHelper = null;

    public UnrecoverableDataSource(Context context){
        final String dbDir = "/unrecoverable/customdata/";
        MyContextWrapper dataWrapper = new MyContextWrapper(context, dbDir);
        dbHelper = new UnrecoverableDBHelper(dataWrapper);
    }
    private SQLiteDatabase getDB(){
        return dbHelper.getWritableDatabase();
    }

    /**
     *
     * @return insert the id of the new row (Error if -1).
     */
    synchronized public long insertOrUpdate(String name, String value){
        ContentValues values = new ContentValues();
        values.put(UnrecoverableDBHelper.NAME, name);
        values.put(UnrecoverableDBHelper.VALUE, value);
        // Since _name is unique, replace overwrites an existing name by deleting its row and
        // inserting a new one with a new _id.
        return getDB().replace(UnrecoverableDBHelper.SET_TABLE_NAME, null, values);
    }

    synchronized public long update(String name, String value){
        ContentValues values = new ContentValues();
        values.put(UnrecoverableDBHelper.NAME, name);
        values.put(UnrecoverableDBHelper.VALUE, value);
        // Returns the number of updated rows, which is 0 when the name is absent; unlike
        // insertOrUpdate it never inserts.
        return getDB().update(UnrecoverableDBHelper.SET_TABLE_NAME, values,  UnrecoverableDBHelper.NAME + " = ?",  new String[] {name});
    }



    public String getByName(String name){
        // An absent name returns the empty string. At most one row can match, because _name is
        // unique.
        String value = "";
        Cursor cursor = getDB().query(UnrecoverableDBHelper.SET_TABLE_NAME, null, UnrecoverableDBHelper.NAME + " = ?", new String[] { name }, null, null, null);
        if (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex(UnrecoverableDBHelper.VALUE));
        }
        cursor.close();
        return value;
    }



}
