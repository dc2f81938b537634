package fr.draroria;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.draroria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rematch";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.64";
  public static final String sportsEnabled = "*";
  public static final boolean userFavorite = true;
  public static final boolean mainViewPagerEnable = true;
  public static final boolean userFollow = true;
}
