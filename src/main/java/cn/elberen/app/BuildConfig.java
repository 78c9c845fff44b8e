package cn.elberen.app;

/**
 * Auto-generated BuildConfig — DO NOT EDIT.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.elberen.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "5.1";
}
