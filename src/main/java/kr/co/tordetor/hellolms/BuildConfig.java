package kr.co.tordetor.hellolms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.tordetor.hellolms";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.2";
  public static final int VERSION_CODE = 40;
}
