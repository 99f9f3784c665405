package com.selvelin.jungleforce;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
