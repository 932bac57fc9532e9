package ir.calvinor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.calvinor.app";
    public static final String BUILD_TYPE = "release";
    public static final String STORE_PROVIDER = "bazaar";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.2.1";
}
