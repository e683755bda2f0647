/*
 * Exposes one permission name as a string constant that other code can reference.
 */
package com.alrero.polyspherecoolgame;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.alrero.polyspherecoolgame.permission.C2D_MESSAGE";
    }
}
