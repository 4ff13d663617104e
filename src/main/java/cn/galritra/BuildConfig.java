package cn.galritra;

/**
 * The build's constants (Gradle generated this class per flavour; this build has one flavour).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.galritra";
    /** The common (not customer-branded) flavour. */
    public static final boolean IS_COMMON = true;
    public static final boolean IS_CUSTOM = false;
    /** Enables the test tools: 20 taps on a title open the test settings, the floating test panel. */
    public static final boolean ENABLE_APP_TEST_TOOLS = true;

    private BuildConfig() {
    }
}
