/*
 * Listener that NLSRecursiveFileObserver notifies of each path's modify, create and delete events.
 */
package com.newland.nlscan.server.fileobserver;

public interface IObserverCallback {
    void onFileContentChange(String path);
    void onFileCreate(String path);
    void onFileDelete(String path);
}
