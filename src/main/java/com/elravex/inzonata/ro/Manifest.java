/*
 * Holds the custom permission name strings for map receiving and cloud-to-device messages as
 * constants for code.
 */
package com.elravex.inzonata.ro;

// Permission names declared by this application.
public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE = "com.elravex.inzonata.ro.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.elravex.inzonata.ro.permission.C2D_MESSAGE";
    }
}
