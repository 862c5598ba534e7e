package au.com.pelnovex.pelnovex;

public final class BuildConfig
{
    public static final String APPLICATION_ID = "com.pelnovex.busybarber";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "BUSYBARBER";
    public static final String ORG_ID = "?organization_id=13";
    public static final boolean IS_SHOW_LOYALTY = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.1.0";
}
