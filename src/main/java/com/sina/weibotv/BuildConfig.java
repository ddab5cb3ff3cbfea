package com.sina.weibotv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
