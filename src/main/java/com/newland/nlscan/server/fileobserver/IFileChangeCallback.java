/*
 * Listener that NLSFileObserver calls with a full path and masked event code.
 */
package com.newland.nlscan.server.fileobserver;

public interface IFileChangeCallback {
    void onFileChange(String filePath, int event);
}
