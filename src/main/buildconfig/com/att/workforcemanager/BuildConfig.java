package com.att.workforcemanager;

/** Build constants of the app; made by the build from this template (pom.xml: flavor, build type, version). */
public final class BuildConfig {
    public static final boolean DEBUG = ${build.debug};
    public static final String APPLICATION_ID = "com.att.workforcemanager";
    public static final String BUILD_TYPE = "${build.type}";
    public static final String FLAVOR = "${flavor}";
    public static final int VERSION_CODE = ${version.code};
    public static final String VERSION_NAME = "${project.version}";
}
