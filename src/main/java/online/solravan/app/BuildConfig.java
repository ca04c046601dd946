package online.solravan.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "online.solravan.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "10.0.0";
}
