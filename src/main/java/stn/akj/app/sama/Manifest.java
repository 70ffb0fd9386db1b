/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package stn.akj.app.sama;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "stn.akj.app.sama.permission.C2D_MESSAGE";
    }
}
