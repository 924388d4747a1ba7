package com.lx.HeroesOfAtlan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
