/*
 * Holds the names of two permissions defined under this app's package namespace.
 */
package com.ixritro.gecko;

public final class Manifest {

    public final static class permission {
        public static final String MAPS_RECEIVE     = "com.ixritro.gecko.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE      = "com.ixritro.gecko.permission.C2D_MESSAGE";
    }
}
