package de.jalrebex.contatto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jalrebex.contatto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "contattoVI";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "7.1";
}
