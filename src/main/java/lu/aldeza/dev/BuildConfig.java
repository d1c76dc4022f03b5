package lu.aldeza.dev;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lu.habscht";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "habscht";
  public static final int VERSION_CODE = 2012040052;
  public static final String VERSION_NAME = "7.0.0";
  public static final String deviceConfigurationUrl = "https://api.portal-backend.example/cityapp/api/configurations?configuration=${flavor}";

  public static final String deviceGarbagesNotificationUrl = "https://api.portal-backend.example/garbage/api/configurations/${configuration}/addresses/${tourId}/notifications";

  public static final String selectedStreet = "{}";

  public static final String versionMidappApi = "1";

  public static final Boolean UseLocalNotificationGarbages = true;
}
