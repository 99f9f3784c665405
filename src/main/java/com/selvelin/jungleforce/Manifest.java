/*
 * Declares the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.selvelin.jungleforce;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selvelin.jungleforce.permission.C2D_MESSAGE";
    }
}
