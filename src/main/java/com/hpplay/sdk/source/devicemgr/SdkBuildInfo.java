/*
 * Compile-time constants for this build: application id, release build type with debug off, an
 * empty flavor, and the version code and name.
 */
package com.hpplay.sdk.source.devicemgr;

public final class SdkBuildInfo {
    public static final String APPLICATION_ID = "com.hpplay.sdk.source.devicemgr";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 31898;
    public static final String VERSION_NAME = "3.18.98";
}
