package com.nlscan.newlandinstaller;

/** The boot-set-tool app's installer service. */
interface IPackageInstallInterface {
    void install(String path, String uid, boolean runAfterFinish);
}
