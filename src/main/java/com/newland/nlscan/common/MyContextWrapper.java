/*
 * Redirects only getDatabasePath to a fixed directory and creates that directory on first use.
 * SQLite helpers built on this context therefore keep their files there, while every other call
 * goes to the base context.
 */
package com.newland.nlscan.common;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * A context whose databases live in the given directory instead of the app's own.
 */
public class MyContextWrapper extends ContextWrapper {
    private final String mDir;

    public MyContextWrapper(Context base, String dir) {
        super(base);
        mDir = dir;
    }

    @Override
    public File getDatabasePath(String name) {
        File dir = new File(mDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
