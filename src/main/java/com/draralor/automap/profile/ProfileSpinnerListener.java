/*
 * Single callback that receives the ProfileInfo to delete.
 */
package com.draralor.automap.profile;

public interface ProfileSpinnerListener {
    void onDelete(ProfileInfo profileInfo);
}
