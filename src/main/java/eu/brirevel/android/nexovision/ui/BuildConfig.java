package eu.brirevel.android.nexovision.ui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
