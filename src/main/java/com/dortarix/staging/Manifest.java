package com.dortarix.staging;

/**
 * {@code Manifest} contains the permission names used by the staging agent.
 */
public final class Manifest {

    /**
     * Lowercase name keeps references reading as Manifest.permission.NAME. These are compile-time
     * constants, so callers compile their values in and must be rebuilt after a change.
     */
    public static final class permission {
        /**
         * Allows a given application to write app configuration for staging
         */
        @SuppressWarnings("unused")
        public static final String WRITE_APP_CONFIG = "com.dortarix.permission.WRITE_APP_CONFIG";
        /**
         * Allows a given application access to staging service
         */
        @SuppressWarnings("unused")
        public static final String STAGING_SERVICE = "com.dortarix.permission.STAGING_SERVICE";
    }
}
