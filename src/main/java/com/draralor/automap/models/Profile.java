package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.Organization;

/**
 * The current user's profile. Either organization may be null; the one given with the right is
 * preferred by the map.
 */
public class Profile extends Model {

    private Organization organization;
    private Right right;

    public Organization getOrganization() {
        return organization;
    }

    /**
     * May be null, like either organization.
     */
    public Right getRight() {
        return right;
    }

    /**
     * The user's right, which may be granted within another organization.
     */
    public static class Right extends Model {

        /**
         * May differ from the profile's own organization.
         */
        private Organization organization;

        public Organization getOrganization() {
            return organization;
        }
    }
}
