package com.normera.pult;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
