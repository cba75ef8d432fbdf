/*
 * Base screen for the app's activities that handles a process restart and installs the toolbar.
 * When AutomapApplication.RECREATED_WITH_PROCESS is set, onCreate drops the saved state, stops the
 * user's tasks, relaunches StartActivity_ and finishes. Otherwise it creates normally. Subclass
 * onCreate code still runs after this returns, so subclasses must check the flag themselves.
 */
package com.draralor.automap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.User;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = "BaseActivity";

    @Override protected void onCreate(Bundle savedInstanceState) {
        if (AutomapApplication.RECREATED_WITH_PROCESS) {
            // Passing null instead of the bundle stops the framework from restoring views or
            // fragments from state saved by the old process.
            super.onCreate(null);
            User.getInstance().stopTasks();
            StartActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
            // Finishing here keeps this screen out of the back stack behind the start screen.
            finish();
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    protected void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The toolbarContent child is hidden before the toolbar becomes the action bar.
            toolbar.findViewById(R.id.toolbarContent).setVisibility(View.GONE);
            setSupportActionBar(toolbar);
        } else {
            Log.e(LOG_TAG, "setToolbar: toolbar is null!");
        }
    }
}
