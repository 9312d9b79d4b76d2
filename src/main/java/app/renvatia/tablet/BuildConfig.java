package app.renvatia.tablet;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.renvatia.tablet";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GOOGLE_WEB_CLIENT_ID = "";
    public static final String MAPBOX_TOKEN = "YOUR_MAPBOX_TOKEN";
    public static final int VERSION_CODE = 155;
    public static final String VERSION_NAME = "0.155";
}
