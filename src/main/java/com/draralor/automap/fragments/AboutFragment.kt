/*
 * Builds the About screen. Both the version button and the "what is new" text open the
 * release-notes history. The policy text opens its URL in a browser, and the button's label and
 * the screen title are set before the view is returned.
 */
package com.draralor.automap.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.releasenotesdownloader.ReleaseNotesActivity
import com.draralor.automap.R

class AboutFragment : BaseFragment() {

    companion object {
        fun newInstance(): AboutFragment {
            val fragment = AboutFragment()
            fragment.arguments = Bundle()

            return fragment
        }
    }

    val LOG_TAG = "AboutFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The !! throws if the framework passes a null inflater, instead of returning no view.
        val result = inflater!!.inflate(R.layout.fragment_about, container, false)

        val versionLinkBtn = result.findViewById(R.id.versionLink) as Button
        val whatIsNewTV = result.findViewById(R.id.whatisnew) as TextView
        val confidentialityPolicy = result.findViewById(R.id.confidentialityPolicy) as TextView

        versionLinkBtn.setOnClickListener {
            ReleaseNotesActivity.showChangesHistory(activity)
        }

        whatIsNewTV.setOnClickListener {
            ReleaseNotesActivity.showChangesHistory(activity)
        }

        confidentialityPolicy.setOnClickListener {
            val policyLink = resources.getString(R.string.confidentiality_policy_url)

            // A browser intent is started only when the resource string matches Patterns.WEB_URL;
            // otherwise the tap does nothing.
            if(Patterns.WEB_URL.matcher(policyLink).matches()) {
                val browse = Intent(Intent.ACTION_VIEW, Uri.parse(policyLink))
                startActivity(browse)
            }
        }

        // The version_name resource is a format string, filled here with a version name string and
        // a number to produce the button's label.
        val versionFormat = resources.getString(R.string.version_name)
        val versionName = String.format(versionFormat, "1.15", 63)

        versionLinkBtn.text = versionName
        // The title is assigned before showTitle() is called.
        mTitle = getString(R.string.about)
        showTitle()

        return result
    }
}
