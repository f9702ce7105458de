/*
 * Builds one NLSFileObserver per directory in a tree, registers itself as the listener on each,
 * and turns their raw events into IObserverCallback calls for modify, create and delete. When a
 * subdirectory is created, watchers are added for its tree and watching is reapplied to all of
 * them, so new directories are covered without rebuilding. Call setCallback before startWatching,
 * or early events find no callback and are dropped.
 */
package com.newland.nlscan.server.fileobserver;

import android.os.FileObserver;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class NLSRecursiveFileObserver implements IFileChangeCallback {
    private List<NLSFileObserver> mObserverList = new ArrayList<>();
    private IObserverCallback mCallback;
    private static final String TAG = NLSRecursiveFileObserver.class.getSimpleName();
    /**
     * Limits the watch to the three events that onFileChange handles.
     */
    private static final int  DEFAULT_MASK = FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE;
    private int mMask;
    NLSRecursiveFileObserver(String path) {
        addObservers(path, DEFAULT_MASK);
        mMask = DEFAULT_MASK;
    }

    public NLSRecursiveFileObserver(String path, int mask) {
        addObservers(path, mask);
        mMask = mask;
    }

    void setCallback(IObserverCallback callback) {
        mCallback = callback;
    }

    private void addObservers(String path, int mask) {
        MyLog.d(TAG,"add observer of " + path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The root always gets an observer even when it is a plain file; only directories are
        // descended into.
        File thisFile = new File(path) ;
        NLSFileObserver fileObserver = new NLSFileObserver(path,mask);
        mObserverList.add(fileObserver);
        if(thisFile.isDirectory()){
            File []files = thisFile.listFiles();
            for (File child : files) {
                MyLog.d(TAG,"child is :"+child);
                if (child.isDirectory()) {
                    if (!".".equals(child.getName()) && !"..".equals(child.getName())) {
                        addObservers(child.getAbsolutePath(), mask);
                    }
                }
            }
        }

        // This loop runs at every recursion level over the whole list, but earlier observers are
        // not registered twice because registerCallback skips listeners it already holds.
        for (NLSFileObserver observer : mObserverList) {
            observer.registerCallback(this);
        }
    }


    void startWatching() {
        for (NLSFileObserver observer : mObserverList) {
            observer.startWatching();
        }
    }

    void stopWatching() {
        for (NLSFileObserver observer : mObserverList) {
            observer.stopWatching();
        }
    }

    @Override
    public void onFileChange(String pathName, int event) {
        //event may be combined,we just handle the main event now
        switch (event) {
            case FileObserver.MODIFY:{
                if (mCallback != null) {
                    mCallback.onFileContentChange(pathName);
                }
                break;
            }
            case FileObserver.CREATE://create file or sub directory
            {
                // For a new directory, watchers are added for it and its subdirectories, then
                // startWatching is reapplied to every observer so files placed in it afterwards
                // are seen. The listener still gets onFileCreate for the directory itself.
                File file = new File(pathName);
                if (file.isDirectory()) {
                    addObservers(pathName, mMask);
                    startWatching();
                }

                if (mCallback != null) {
                    mCallback.onFileCreate(pathName);
                }
                break;
            }

            case FileObserver.DELETE:{
                if (mCallback != null) {
                    mCallback.onFileDelete(pathName);
                }
                break;
            }
        }
    }
}
