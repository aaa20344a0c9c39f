/*
 * Holds this package's custom permission names as string constants, grouped in a nested permission
 * class so code can refer to them.
 */
package jp.jalbevia.tomorrowisland;

public final class Manifest {

    /**
     * Permissions required to access this application's components
     */
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL =
            "jp.jalbevia.tomorrowisland.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String C2D_MESSAGE =
            "jp.jalbevia.tomorrowisland.permission.C2D_MESSAGE";
    }
}
