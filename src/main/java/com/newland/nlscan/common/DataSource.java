/*
 * Stores and reads strings grouped by an integer type in the lists table. It opens DataDBHelper
 * through a MyContextWrapper built with /data/netmanage/, and insertOrUpdate, delete, clear and
 * getList are synchronized on the instance.
 */
package com.newland.nlscan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DataSource {
    private static final String TAG = DataSource.class.getSimpleName();
    private DataDBHelper mDBHelper = null;

    public DataSource(Context context){
        final String dbDir = "/data/netmanage/";
        MyContextWrapper dataWrapper = new MyContextWrapper(context, dbDir);
        mDBHelper = new DataDBHelper(dataWrapper);
    }
    private SQLiteDatabase getDB(){
        return mDBHelper.getWritableDatabase();
    }

    /**
     * @return insert the id of the new row (Error if -1).
     */
    synchronized public long insertOrUpdate(int type, String value){
        ContentValues values = new ContentValues();
        values.put(DataDBHelper.TYPE, String.valueOf(type));
        values.put(DataDBHelper.VALUE, value);
        // replace is INSERT OR REPLACE. Because value is unique, saving an existing value removes
        // its old row and inserts a new one with a new _id and the new type. Type is stored as
        // text, e.g. 5 as "5".
        return getDB().replace(DataDBHelper.SET_TABLE_NAME, null, values);
    }

    /**
     * @return number of rows affected if a whereClause is passed in, 0 otherwise.
     */
    synchronized public int delete(int type, String val){
        // Rows are matched by value alone, and since value is unique, at most one row is removed.
        return getDB().delete(DataDBHelper.SET_TABLE_NAME, DataDBHelper.VALUE + " = ?",  new String[] {val});
    }

    /**
     * @return number of rows affected if a whereClause is passed in, 0 otherwise.
     */
    synchronized public int clear(){
        return getDB().delete(DataDBHelper.SET_TABLE_NAME, null, null);
    }

    synchronized public List<String> getList(int type){
        List<String> list = new ArrayList<String>();
        // Matches the text form of type, the same form insertOrUpdate writes; a type with no rows
        // gives an empty list.
        Cursor cursor = getDB().query(DataDBHelper.SET_TABLE_NAME, new String[] { DataDBHelper.VALUE }, DataDBHelper.TYPE + " = ?", new String[] { String.valueOf(type) }, null, null, null);
        if(cursor != null){
            while(cursor.moveToNext()){
                list.add(cursor.getString(cursor.getColumnIndex(DataDBHelper.VALUE)));
            }
            cursor.close();
        }
        return list;
    }


}
