package com.alnerio.digitiltreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alnerio.profilreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Profil";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "2016-02-18";
}
