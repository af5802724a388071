/*
 * Holds the app's custom permission names as string constants.
 */
package com.lorvitec.paymovie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorvitec.paymovie.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.lorvitec.paymovie.permission.MAPS_RECEIVE";
    }
}
