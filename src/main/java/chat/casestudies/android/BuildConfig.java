package chat.casestudies.android;

/**
 * Build configuration constants for this application variant.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "chat.casestudies.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.16";
  public static final int VERSION_CODE = 21;
  public static final String API_BASE = "https://api.example";
}
