/*
 * Holds the permission name string used by the app's manifest.
 */
package com.belmeren.lt;

public final class Manifest {
    public static final class permission {
        public static final String lt = "com.belmeren.lt";
    }
}
