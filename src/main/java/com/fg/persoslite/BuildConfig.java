package com.fg.persoslite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
