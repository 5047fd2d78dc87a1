package com.alnonor.exercises;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alnonor.exercises";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.5";
    public static final String APP_CONFIG_URL = "${app.config.url}";
    public static final String APP_UPDATE_CHECK_URL = "${app.update.check.url}";
    public static final String APP_UPDATE_ARTIFACT_HOSTS = "${app.update.artifact.hosts}";
}
