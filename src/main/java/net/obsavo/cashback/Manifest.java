/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package net.obsavo.cashback;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.obsavo.cashback.C2D_MESSAGE";
    }
}
