package jp.lorlevik.mediation.gma;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.lorlevik.mediation.gma";
  public static final int LORLEVIK_SDK_VERSION_MAJOR = 9;
  public static final int LORLEVIK_SDK_VERSION_MINOR = 0;
  public static final int LORLEVIK_SDK_VERSION_PATCH = 1;
  public static final String BUILD_TYPE = "release";
}
