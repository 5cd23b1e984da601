package cz.telvotor.meteocentrum;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.meteosource.weather.forecast.local.radar";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 82;

  public static final String VERSION_NAME = "1.4.4";
}
