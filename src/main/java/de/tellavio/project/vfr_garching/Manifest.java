/*
 * Holds the fully qualified permission names for this package as string constants.
 */
package de.tellavio.project.vfr_garching;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.tellavio.project.vfr_garching.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="de.tellavio.project.vfr_garching.permission.MAPS_RECEIVE";
    }
}
