package com.fenbevio.terminal;

/**
 * Automatic BuildConfig class required by Android Gradle build system.
 * This file is auto-generated during build time.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenbevio.personel";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "5.6.13";
}
