package com.nlscan.bootsettool;

/** The boot-set-tool app's file copy service; convert turns a PNG into a JPEG. */
interface IFileManager {
    boolean copyFile(String src, String dst, boolean convert);
}
