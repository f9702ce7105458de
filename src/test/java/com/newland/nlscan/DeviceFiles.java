package com.newland.nlscan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helper: device files a test makes, removed again with the directories it had to create. */
public final class DeviceFiles {
    private final List<File> made = new ArrayList<>();

    /** Marks a file, and the directories above it that don't exist yet, for removal. */
    public File track(String path) {
        File f = new File(path);
        List<File> dirs = new ArrayList<>();
        for (File d = f.getParentFile(); d != null && !d.exists() && !made.contains(d); d = d.getParentFile()) {
            dirs.add(0, d);
        }
        made.addAll(dirs);
        made.add(f);
        return f;
    }

    public File write(String path, byte[] content) throws IOException {
        File f = track(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    public File write(String path, String text) throws IOException {
        return write(path, text.getBytes());
    }

    public void removeAll() {
        for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete();
        made.clear();
    }
}
