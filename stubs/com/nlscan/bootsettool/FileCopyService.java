// Stand-in for the boot-set-tool app's file-copy service (nlscan.intent.action.COPY_SDFILE_SERVICE).
package com.nlscan.bootsettool;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Bound: hands out an IFileManager whose copyFile copies src to dst, turning a PNG into a JPEG
 * when convert is set. Started with src_file/dst_file (the boot logo): copies that file.
 */
public class FileCopyService extends Service {
    private final IFileManager.Stub mBinder = new IFileManager.Stub() {
        @Override
        public boolean copyFile(String src, String dst, boolean convert) {
            return copy(src, dst, convert);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            copy(intent.getStringExtra("src_file"), intent.getStringExtra("dst_file"), false);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    static boolean copy(String src, String dst, boolean convert) {
        if (src == null || dst == null || !new File(src).isFile()) {
            return false;
        }
        File out = new File(dst);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try {
            if (!convert) {
                Files.copy(new File(src).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(src);
            if (bitmap == null) {
                return false;
            }
            try (FileOutputStream os = new FileOutputStream(out)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
        } catch (IOException e) {
            return false;
        }
    }
}
