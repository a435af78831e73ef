package com.t4f.service.ai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.t4f.service.ai";
    public static final String BUILD_TYPE = "debug";
}
