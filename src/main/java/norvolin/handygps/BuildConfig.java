package norvolin.handygps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "norvolin.handygpsfree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 426;
  public static final String VERSION_NAME = "42.6";
}
