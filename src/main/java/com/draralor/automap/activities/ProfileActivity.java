package com.draralor.automap.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.fragments.ProfileFragment;

/**
 * Hosts the form that adds another account; the fragment switches to it on success.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity has already restarted the app after process recreation.
        if (AutomapApplication.RECREATED_WITH_PROCESS) return;

        setContentView(R.layout.activity_profile);
        setToolbar();
        // The action bar exists only after setToolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.profile_add_user);

        // After a configuration change the fragment manager restores the form itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ProfileFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow returns to the screen that opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
