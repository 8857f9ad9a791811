package jp.gr.campus.kmh;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
