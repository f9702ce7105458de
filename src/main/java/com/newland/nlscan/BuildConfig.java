package com.newland.nlscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.newland.nlscan";
    /**
     * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
     */
    @Deprecated
    public static final String APPLICATION_ID = "com.newland.nlscan";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "allInOne";
    public static final int VERSION_CODE = 115;
    public static final String VERSION_NAME = "5.6.001-nlscan";
}
