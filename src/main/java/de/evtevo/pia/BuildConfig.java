package de.evtevo.pia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.evtevo.pia.gm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gm";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
}
