/*
 * Watches one path through Android's FileObserver and forwards every event to its registered
 * IFileChangeCallback listeners. Before forwarding, it masks the event to ALL_EVENTS and, for a
 * directory, joins the reported child name onto the watched path.
 */
package com.newland.nlscan.server.fileobserver;

import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class NLSFileObserver extends FileObserver {
    private final List<IFileChangeCallback> mCallbackList = new ArrayList<>();
    private static final String TAG = NLSFileObserver.class.getSimpleName();
    private String mMonitorPath;
    NLSFileObserver(String path, int mask) {
        super (path, mask);
        mMonitorPath = path;
    }

    void registerCallback(IFileChangeCallback callback) {
        synchronized (mCallbackList) {
            if (!mCallbackList.contains(callback)) {
                mCallbackList.add(callback);
            }
        }
    }

    public void unregisterCallback(IFileChangeCallback callback) {
        synchronized (mCallbackList) {
            if (mCallbackList.contains(callback)) {
                mCallbackList.remove(callback);
            }
        }
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        // Drops flag bits outside ALL_EVENTS, so a directory creation that also carries the
        // is-directory flag becomes plain CREATE for the exact-value switch downstream.
        int maskedEvent = FileObserver.ALL_EVENTS & event;
        if (!TextUtils.isEmpty(mMonitorPath)) {

            File monitorFile = new File(mMonitorPath);
            String realPath = mMonitorPath;
            // A null child name means the directory itself; otherwise "/data/x" or "/data/x/" with
            // "a.txt" both give "/data/x/a.txt".
            if (monitorFile.isDirectory()) {
                if (path == null) {
                    realPath = mMonitorPath;
                } else if (mMonitorPath.endsWith(File.separator)) {
                    realPath = mMonitorPath + path;
                } else {
                    realPath = mMonitorPath + File.separator + path;
                }
            }

            MyLog.d(TAG, "onEvent: path " + realPath +",event " + maskedEvent);
            // Listeners run under the list lock, so adding a different listener to this same
            // observer from inside one would break the for-each.
            synchronized (mCallbackList) {
                for (IFileChangeCallback callback : mCallbackList) {
                    callback.onFileChange(realPath, maskedEvent);
                }
            }
        }
    }
}
