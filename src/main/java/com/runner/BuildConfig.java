package com.runner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
