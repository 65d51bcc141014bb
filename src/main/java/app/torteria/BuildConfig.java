package app.torteria;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.torteria";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.6";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String CFG_FEED = "";
    public static final String CFG_SWISH = "";
    public static final String CFG_VIPPS = "";
    public static final String CFG_HOSTS = "";
    public static final String CFG_STARTER = "";
}
