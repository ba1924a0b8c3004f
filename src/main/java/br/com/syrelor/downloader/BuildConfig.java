package br.com.syrelor.downloader;

public final class BuildConfig {
    public static final String FLAVOR = "site";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.5";
    public static final String APPLICATION_ID = "br.com.syrelor.downloader";
    public static final String BUILD_TYPE = "release";

    public static final boolean ACESSO_TOTAL = true;
}
