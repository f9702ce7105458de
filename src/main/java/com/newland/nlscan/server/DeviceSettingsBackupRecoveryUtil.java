/*
 * Turns JSON requests into reads and writes of the System, Global and Secure settings tables. Each
 * write that fails is recorded in a "failed" array instead of stopping the others. Copying files
 * is handed to an ICallback set beforehand. Without a callback, every requested file counts as
 * failed. Malformed JSON gives null from both methods.
 */
package com.newland.nlscan.server;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.newland.nlscan.common.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Backup and restore of the device settings behind NLSCustomManager's get/setNLSSystemSettingsData.
 * <p>
 * get takes {"system":[names],"global":[names],"secure":[names]} and returns the current values
 * as {"system":{name:value},...}. set takes the same object form, puts each value, hands each
 * entry of "files":[{"src":..,"dst":..}] to the callback for copying, and returns
 * {"result":true|false,"failed":[names or src paths]}.
 */
public class DeviceSettingsBackupRecoveryUtil {
    private static final String TAG = "DeviceSettingsBackupRecoveryUtil";
    /**
     * Tables are always handled in this order. Keys outside these three names, other than "files",
     * are ignored.
     */
    private static final String[] TABLES = {"system", "global", "secure"};

    public interface ICopyCallback {
        void onCopyResult(boolean success);
    }

    public interface ICallback {
        void onCopyFileRequest(String src, String dst, ICopyCallback callback);
    }

    private final Context mContext;
    /**
     * Must be set before setNLSSystemSettingsData for file entries to be attempted at all.
     */
    private ICallback mCallback;

    public DeviceSettingsBackupRecoveryUtil(Context context) {
        mContext = context;
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    public String getNLSSystemSettingsData(String data) {
        try {
            JSONObject request = new JSONObject(data);
            JSONObject result = new JSONObject();
            for (String table : TABLES) {
                // A table missing from the request is left out of the result rather than returned
                // empty.
                JSONArray names = request.optJSONArray(table);
                if (names == null) {
                    continue;
                }
                JSONObject values = new JSONObject();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String value = getString(table, name);
                    // JSONObject.NULL keeps a missing setting in the output as null; putting a
                    // plain null would drop the key.
                    values.put(name, value == null ? JSONObject.NULL : value);
                }
                result.put(table, values);
            }
            return result.toString();
        } catch (JSONException e) {
            MyLog.e(TAG, "getNLSSystemSettingsData bad request: " + data, e);
            return null;
        }
    }

    public String setNLSSystemSettingsData(String data) {
        try {
            JSONObject request = new JSONObject(data);
            // The array is final so the anonymous copy callback can add to it.
            final JSONArray failed = new JSONArray();
            for (String table : TABLES) {
                JSONObject values = request.optJSONObject(table);
                if (values == null) {
                    continue;
                }
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // A JSON null becomes a null value for putString rather than the text "null".
                    String value = values.isNull(name) ? null : values.getString(name);
                    // A failed put does not stop the loop, so the remaining settings are still
                    // written.
                    if (!putString(table, name, value)) {
                        failed.put(name);
                    }
                }
            }
            JSONArray files = request.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                // A file entry without src or dst throws, and the whole call returns null even
                // though the settings above were already written.
                JSONObject file = files.getJSONObject(i);
                final String src = file.getString("src");
                // Example: {"files":[{"src":"/x","dst":"/y"}]} with no callback gives
                // {"result":false,"failed":["/x"]}.
                if (mCallback == null) {
                    failed.put(src);
                    continue;
                }
                // Only an answer given before onCopyFileRequest returns is seen here, because the
                // result below is built right after the loop. An answer that arrives later only
                // changes the array after the string is made.
                mCallback.onCopyFileRequest(src, file.getString("dst"), new ICopyCallback() {
                    @Override
                    public void onCopyResult(boolean success) {
                        MyLog.d(TAG, "copy " + src + " result " + success);
                        if (!success) {
                            failed.put(src);
                        }
                    }
                });
            }
            JSONObject result = new JSONObject();
            result.put("result", failed.length() == 0);
            result.put("failed", failed);
            return result.toString();
        } catch (JSONException e) {
            MyLog.e(TAG, "setNLSSystemSettingsData bad data: " + data, e);
            return null;
        }
    }

    private String getString(String table, String name) {
        ContentResolver resolver = mContext.getContentResolver();
        // Any table other than global or secure falls to System, but only the names in TABLES
        // reach here.
        switch (table) {
            case "global":
                return Settings.Global.getString(resolver, name);
            case "secure":
                return Settings.Secure.getString(resolver, name);
            default:
                return Settings.System.getString(resolver, name);
        }
    }

    private boolean putString(String table, String name, String value) {
        ContentResolver resolver = mContext.getContentResolver();
        // A runtime exception from the provider becomes one failed name instead of ending the
        // whole request.
        try {
            switch (table) {
                case "global":
                    return Settings.Global.putString(resolver, name, value);
                case "secure":
                    return Settings.Secure.putString(resolver, name, value);
                default:
                    return Settings.System.putString(resolver, name, value);
            }
        } catch (RuntimeException e) {
            MyLog.e(TAG, "put " + table + "." + name + " failed", e);
            return false;
        }
    }
}
