package world.osaimdev.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "world.osaimdev.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.1.1";
    public static final String API_URL = "${api.url}";
    public static final String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final boolean ADS_TEST_MODE = false;
    public static final String REWARDED_ID = "YOUR_REWARDED_AD_UNIT_ID";
    public static final String UNITY_GAME_ID = "";
}
