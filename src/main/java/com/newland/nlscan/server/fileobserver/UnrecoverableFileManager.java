/*
 * Mirrors a data directory tree into a second directory. NLSRecursiveFileObserver reports created,
 * modified and deleted files under the data root, and GmsUnrecoverableUtil copies or deletes each
 * one at the matching path under the mirror root's unrecoverable subdirectory. Both roots come
 * from persistent system properties with fixed fallbacks. A broadcast receiver limited to senders
 * holding WRITE_SECURE_SETTINGS also copies one named file in either direction when both paths
 * resolve inside the configured roots. Watching begins only when startWatching is called.
 */
package com.newland.nlscan.server.fileobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Log;

import com.newland.nlscan.common.GmsUnrecoverableUtil;
import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.IOException;

public class UnrecoverableFileManager implements IObserverCallback {
    private final String mDefDataUnrecoverable = "/data/unrecoverable";
    private final String mDefRealUnrecoverable = "/mnt/vendor/unrecoverable_rw";
    private String mDataUnrecoverable;
    private String mRealUnrecoverable;
    private String mRealUnrecoverableRoot;
    private NLSRecursiveFileObserver mFileObserver;
    private GmsUnrecoverableUtil mGmsUnrecoverableUtil;
    private static final String TAG = UnrecoverableFileManager.class.getSimpleName();


    private BroadcastReceiver mReceiver;
    public UnrecoverableFileManager(Context context) {
        init(context);
    }

    private void init(Context context) {
        // With no properties set, the data root is "/data/unrecoverable" and mirrored files land
        // under "/mnt/vendor/unrecoverable_rw/unrecoverable"; the broadcast path check uses the
        // root without that suffix.
        mDataUnrecoverable = SystemProperties.get("persist.sys.data.userdl", mDefDataUnrecoverable);
        String realPath = SystemProperties.get("persist.sys.userdlrw", mDefRealUnrecoverable);
        mRealUnrecoverableRoot = realPath;
        mRealUnrecoverable = realPath + "/unrecoverable";
        // Watchers cover the tree as it exists now; subdirectories made later are added when their
        // CREATE event arrives.
        mFileObserver = new NLSRecursiveFileObserver(mDataUnrecoverable);
        mFileObserver.setCallback(this);
        mGmsUnrecoverableUtil = GmsUnrecoverableUtil.getInstance();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.d(TAG, "onReceive " + intent.getAction());
                String action = intent.getAction();
                if ("nlscan.action.COPY_USERDL_FILE".equals(action)) {
                    String userdlFilePath = intent.getStringExtra("extra.action.userdl.rwfpath");
                    String dataFilePath = intent.getStringExtra("extra.action.userdl.dfpath");
                    // A missing extra reads as false, which selects copyFileFromData.
                    boolean formUserdl = intent.getBooleanExtra("extra.action.userdl.fromrw", false);
                    MyLog.d(TAG, "userdlFilePath = " + userdlFilePath + ",dataFilePath = "+dataFilePath + ",formUserdl = " + formUserdl);
                    if (!isInsideDir(userdlFilePath, mRealUnrecoverableRoot)
                            || !isInsideDir(dataFilePath, mDataUnrecoverable)) {
                        MyLog.d(TAG, "path out of range, ignore");
                        return;
                    }
                    if (formUserdl) {
                        mGmsUnrecoverableUtil.copyFileToData(dataFilePath, userdlFilePath);
                    } else {
                        mGmsUnrecoverableUtil.copyFileFromData(dataFilePath, userdlFilePath);
                    }
                }
            }
        };
        if (context != null) {
            // Passing the permission means only broadcasters holding WRITE_SECURE_SETTINGS reach
            // this receiver; with a null context nothing is registered and only the file watcher
            // works.
            context.registerReceiver(mReceiver, new IntentFilter("nlscan.action.COPY_USERDL_FILE"), android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        }
    }

    /**
     * Canonicalises both paths before comparing, so ".." and symlinks are resolved. With dir
     * "/data/u", the path "/data/u/../v" fails, and "/data/u2/f" fails because the prefix carries
     * the trailing separator, while "/data/u" itself passes. A null input or an IOException during
     * resolution yields false.
     */
    private static boolean isInsideDir(String path, String dir) {
        if (path == null || dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void checkFirstBoot() {
        // When Unrecoverable_data.txt is absent from the data root, every file is copied into data
        // through copyAllFilesToData.
        File file = new File(mDataUnrecoverable, "Unrecoverable_data.txt");
        if (!file.exists() && (mGmsUnrecoverableUtil != null)) {
            mGmsUnrecoverableUtil.copyAllFilesToData();
        }
    }

    public void startWatching() {
        MyLog.d(TAG,"startWatching");
        mFileObserver.startWatching();
    }

    public void stopWatching() {
        mFileObserver.stopWatching();
    }



    @Override
    public void onFileContentChange(String path) {
        MyLog.d(TAG, "onFileContentChange :" + path);
        if (mGmsUnrecoverableUtil != null) {
            try {
                // replaceFirst swaps the data root prefix; under default properties,
                // "/data/unrecoverable/a/b.txt" becomes
                // "/mnt/vendor/unrecoverable_rw/unrecoverable/a/b.txt".
                String realPath = path.replaceFirst(mDataUnrecoverable, mRealUnrecoverable);
                MyLog.d(TAG, "dstPath :" + realPath);
                mGmsUnrecoverableUtil.copyFileFromData(path, realPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileCreate(String path) {
        MyLog.d(TAG, "onFileCreate :" + path);
        File file = new File(path);
        // Directories are skipped here because NLSRecursiveFileObserver has already attached
        // watchers to them; only files are mirrored.
        if (file.isDirectory()) {
            Log.d(TAG, path + " is directory,ignore");
            return;
        }
        if (mGmsUnrecoverableUtil != null) {
            try {
                String realPath = path.replaceFirst(mDataUnrecoverable, mRealUnrecoverable);
                MyLog.d(TAG, "dstPath :" + realPath);
                mGmsUnrecoverableUtil.copyFileFromData(path, realPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileDelete(String path) {
        MyLog.d(TAG, "onFileDelete :" + path);
        if (mGmsUnrecoverableUtil != null) {
            try {
                // Deletion is mirrored at the same mapped path; exceptions are printed and
                // swallowed so one failure does not stop later events.
                String realPath = path.replaceFirst(mDataUnrecoverable, mRealUnrecoverable);
                MyLog.d(TAG, "dstPath :" + realPath);
                mGmsUnrecoverableUtil.deleteFile(realPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
