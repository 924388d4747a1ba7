/*
 * Holds the permission name string used by this package.
 */
package com.lx.HeroesOfAtlan;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.lx.HeroesOfAtlan.permission.C2D_MESSAGE";
    }
}
