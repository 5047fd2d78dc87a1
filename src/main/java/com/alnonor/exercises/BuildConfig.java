package com.alnonor.exercises;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alnonor.exercises";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.5";
    public static final String APP_CONFIG_URL = "https://203.0.113.10/exercises/api/config";
    public static final String APP_UPDATE_CHECK_URL = "https://203.0.113.10/exercises/api/v1/app-updates/check";
    public static final String APP_UPDATE_ARTIFACT_HOSTS = "203.0.113.10";
}
