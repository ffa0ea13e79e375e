package com.amazon.platform;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
