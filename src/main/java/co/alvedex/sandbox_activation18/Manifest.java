/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package co.alvedex.sandbox_activation18;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.alvedex.sandbox_activation18.permission.C2D_MESSAGE";
    }
}
