/*
 * Creates files on the real filesystem for tests and records every file and directory that was
 * missing beforehand, so that cleanup removes only what appeared during the test. Paths are
 * recorded with track, or with write and config, which both go through track. The config helper
 * builds a property/value XML document and writes it at a fixed path. removeMade empties the
 * record, so the tracker can be reused afterwards.
 */
package com.newland.nlscan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes device files and notes every path (and parent directory) that did not
 * exist before, so that removeMade() takes away only what the test and the code under test made.
 */
public class DeviceFileTracker {
    /**
     * Holds each tracked path before its missing parents, in the order they were noted. A path
     * tracked twice before it exists appears twice.
     */
    private final List<File> made = new ArrayList<>();

    /** Notes the path and its missing parents; call before the code under test may create it. */
    public File track(String path) {
        File file = new File(path);
        // The loop climbs until it reaches the first ancestor that exists. Example: tracking
        // /a/b/c.txt when only / exists notes c.txt, then /a/b, then /a.
        for (File f = file; f != null && !f.exists(); f = f.getParentFile()) {
            made.add(f);
        }
        return file;
    }

    public File write(String path, byte[] content) throws IOException {
        File file = track(path);
        // mkdirs runs only after track, so the directories it creates were already recorded as
        // missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public File write(String path, String text) throws IOException {
        // getBytes() encodes with the platform default charset.
        return write(path, text.getBytes());
    }

    /** /unrecoverable/config.xml with one property per name and its values. */
    public File config(String[]... properties) throws IOException {
        // In each array, element 0 is the property name and the rest are its values. Text is
        // inserted without XML escaping.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
        for (String[] property : properties) {
            sb.append("<property name=\"").append(property[0]).append("\">");
            for (int i = 1; i < property.length; i++) {
                sb.append("<value>").append(property[i]).append("</value>");
            }
            sb.append("</property>\n");
        }
        return write("/unrecoverable/config.xml", sb.append("</config>\n").toString());
    }

    /** Deepest first; a made directory goes with what is left in it, a top-level one only if empty. */
    public void removeMade() {
        // Sorting by the number of path segments puts files and deeper directories ahead of their
        // parents. For example, /a/b/c.txt (four segments after splitting) comes before /a/b
        // (three).
        made.sort((a, b) -> b.getPath().split("/").length - a.getPath().split("/").length);
        for (File f : made) {
            // A recorded path whose parent is the root, such as /unrecoverable, gets a plain
            // delete(), which fails on a non-empty directory. Any content that was there before
            // the test therefore survives.
            if (f.getParentFile() != null && f.getParentFile().getParentFile() == null) {
                f.delete();
            } else {
                delete(f);
            }
        }
        made.clear();
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file, so the recursion stops at files and deletes
        // each directory's contents before the directory itself.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
