/*
 * Exposes a single permission name string as a nested public constant.
 */
package com.weltevio.tecnolikeplus;

public final class Manifest {

    public static final class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
