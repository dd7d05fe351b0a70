package tv.belsario;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "tv.belsario";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "normal";

  public static final int VERSION_CODE = 259;

  public static final String VERSION_NAME = "6.9.3-smarthandoff-rc25";
}
