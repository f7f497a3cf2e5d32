package com.ct.ipaipai;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
