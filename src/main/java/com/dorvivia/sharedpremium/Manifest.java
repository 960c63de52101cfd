/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.dorvivia.sharedpremium;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvivia.sharedpremium.permission.C2D_MESSAGE";
    }
}
