package uni.UNI8DEFE0E;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI8DEFE0E";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1625;
  public static final String VERSION_NAME = "1.6.25";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "38444546453045";
}
