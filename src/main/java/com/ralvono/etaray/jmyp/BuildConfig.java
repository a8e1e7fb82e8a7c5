package com.ralvono.etaray.jmyp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
