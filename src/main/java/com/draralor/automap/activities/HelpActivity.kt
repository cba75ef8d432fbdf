/*
 * Hosts the help screen by adding a HelpFragment to the container of the login layout when the
 * activity is created.
 */
package com.draralor.automap.activities

import android.os.Bundle
import com.draralor.automap.AutomapApplication
import com.draralor.automap.R
import com.draralor.automap.fragments.HelpFragment

class HelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // When this flag is set, the method returns before the fragment is added.
        if (AutomapApplication.RECREATED_WITH_PROCESS) return

        fragmentManager.beginTransaction()
                .add(R.id.container, HelpFragment.newInstance())
                .commit()
    }
}
