package com.alsalin.oceanfrontier;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
