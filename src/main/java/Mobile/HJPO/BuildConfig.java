package Mobile.HJPO;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
