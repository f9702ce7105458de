/*
 * Declares native file operations (init, bulk copy, single copies both ways, delete) backed by a
 * JNI library that the constructor loads, so the native methods resolve only after an instance is
 * built.
 */
package com.newland.nlscan.server.fileobserver;

public class FileNative {
    public FileNative() {
        loadLibraries();
    }

    public native boolean JNI_Init();
    public native int JNI_CopyAllFilesToData();
    public native int JNI_CopyFileToData(String rwFguPath, String dataFguPath);
    public native int JNI_CopyFileFromData(String rwFluPath, String dataFluPath);
    public native int JNI_DeleteFile(String rwFluPath);
    protected String[] getLibraries() {
        return new String[] {
                "nlscanrw_client_jni"
        };
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }
}
