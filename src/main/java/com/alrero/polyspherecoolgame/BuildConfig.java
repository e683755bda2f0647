package com.alrero.polyspherecoolgame;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alrero.polyspherecoolgame";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 487;
    public static final String VERSION_NAME = "1.14.1";
}
