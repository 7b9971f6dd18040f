package mbti.kickinglettuce.com.mbtidatabase;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "mbti.kickinglettuce.com.mbtidatabase";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.2";
  public static final int VERSION_CODE = 275;
}
