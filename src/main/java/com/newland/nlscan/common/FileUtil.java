/*
 * Reads and writes plain files for the custom config and the unrecoverable store.
 * getCustomXmlConfig parses the config into a flat name-to-value map. The other helpers return
 * null or false on failure instead of throwing, and they log the cause through MyLog. The writers
 * create missing parent directories first. readTxtFile is built on readFileInLine.
 */
package com.newland.nlscan.common;

import android.os.SystemProperties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * File helpers for the device's files: the custom config and the unrecoverable store.
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();
    /**
     * This path is fixed and is not taken from getUnrecoverableDirPath.
     */
    private static final String CUSTOM_CONFIG_PATH = "/unrecoverable/config.xml";

    /**
     * Reads /unrecoverable/config.xml: each &lt;property name="K"&gt; maps to the text of its one
     * &lt;value&gt;, or to the list of texts of its several values. Null when there is no file or
     * it can't be read.
     */
    public static Map<String, Object> getCustomXmlConfig() {
        File file = new File(CUSTOM_CONFIG_PATH);
        // A missing path or a directory gives null, the same as a parse failure, so callers cannot
        // tell the two apart.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList props = document.getDocumentElement().getElementsByTagName("property");
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < props.getLength(); i++) {
                Element prop = (Element) props.item(i);
                // getElementsByTagName also finds nested value elements at any depth under the
                // property, not only its direct children.
                NodeList values = prop.getElementsByTagName("value");
                List<String> list = new ArrayList<>();
                for (int j = 0; j < values.getLength(); j++) {
                    list.add(values.item(j).getTextContent().trim());
                }
                // One value is stored as a String, and zero or several values as a List. For
                // example, a property with values "a" and "b" maps to [a, b], and a property with
                // no value maps to an empty list. A repeated name keeps the later property.
                map.put(prop.getAttribute("name").trim(), list.size() == 1 ? list.get(0) : list);
            }
            return map;
        } catch (Exception e) {
            MyLog.e(TAG, "read " + CUSTOM_CONFIG_PATH + " failed", e);
            return null;
        }
    }

    public static File getUnrecoverableFile(String path) {
        return GmsUnrecoverableUtil.getInstance().getGmsUnrecoverableFile(path);
    }

    public static String getUnrecoverableDirPath() {
        // A property value without a trailing slash gets one, so "/data/x" becomes "/data/x/" and
        // callers can append a file name directly.
        String dir = SystemProperties.get("persist.sys.customfilepath", "/unrecoverable/");
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * The file's lines, or null when it can't be read.
     */
    public static List<String> readFileInLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            MyLog.e(TAG, "read " + file + " failed: " + e);
            return null;
        }
    }

    public static boolean writeTextToFile(File file, String text, boolean append) {
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If the directory still cannot be made, the
        // FileWriter throws and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            MyLog.e(TAG, "write " + file + " failed: " + e);
            return false;
        }
    }

    public static boolean copyFile(String src, String dst) {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream. The loop also stops on 0, which a blocking file
            // stream does not return for a non-empty buffer.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            MyLog.e(TAG, "copy " + src + " to " + dst + " failed: " + e);
            return false;
        }
    }

    /**
     * The whole text of the file, or null when it can't be read.
     */
    public static String readTxtFile(String path) {
        List<String> lines = readFileInLine(new File(path));
        // readLine strips the line endings, so "a\r\nb\n" comes back as "a\nb" and the final
        // newline is lost.
        return lines == null ? null : String.join("\n", lines);
    }
}
