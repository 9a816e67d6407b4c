package com.elvalio.xcyyadsmodule;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.elvalio.xcyyadsmodule";
    public static final String BUILD_TYPE = "debug";
}
