package com.draralor.automap.activities;

import android.os.Bundle;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.fragments.LoginFragment;

/**
 * Hosts the login form. The subclass sets the activity_login layout after this onCreate returns,
 * so the fragment is only queued here; the transaction runs once the container exists.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so BaseActivity can restart the app before the check below.
        super.onCreate(savedInstanceState);

        // After process recreation BaseActivity has already restarted the app; after a
        // configuration change the fragment manager restores the form itself.
        if (AutomapApplication.RECREATED_WITH_PROCESS || savedInstanceState != null) return;

        // add, not replace; the check above keeps a restored form from being added twice.
        getFragmentManager().beginTransaction()
                .add(R.id.container, LoginFragment.newInstance())
                .commit();
    }
}
