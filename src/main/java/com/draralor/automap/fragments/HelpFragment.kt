/*
 * Help screen with three buttons: call support, open the website, and log in with the demo
 * account. Each click handler delegates to one method. Opening the site and the demo login also
 * send an Answers event through Metrics. The demo login takes its server, login and password from
 * resources and passes them to the User singleton together with a LoginFragment listener.
 */
package com.draralor.automap.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.draralor.automap.Metrics
import com.draralor.automap.R
import com.draralor.automap.User
import com.draralor.automap.models.LoginData

class HelpFragment: BaseFragment() {

    companion object {
        fun newInstance(): HelpFragment {
            val fragment = HelpFragment()
            fragment.arguments = Bundle()

            return fragment
        }
    }

    val LOG_TAG = "HelpFragment"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The !! throws if the inflater is null.
        val result = inflater!!.inflate(R.layout.fragment_help, container, false)
        val btnCall: Button = result.findViewById(R.id.btnCall)
        val btnBrowser: Button = result.findViewById(R.id.btnBrowser)
        val btnDemo: Button = result.findViewById(R.id.btnDemo)

        btnCall.setOnClickListener {
            callHelp()
        }

        btnBrowser.setOnClickListener {
            openSite()
        }

        btnDemo.setOnClickListener {
            loginDemo()
        }

        return result
    }

    fun callHelp() {
        val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Devices that report PHONE_TYPE_NONE get an explanatory alert instead of the dialer.
        if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            val alert = AlertDialog.Builder(activity)

            alert.setTitle(R.string.call_failure_title)
                    .setMessage(R.string.call_failure_text).show()
        } else {
            val number = resources.getString(R.string.help_number)
            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call, so no call permission is required.
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))

            startActivity(callIntent)
        }
    }

    fun openSite() {
        val site_link = resources.getString(R.string.site_url)

        // Only a string that matches Patterns.WEB_URL is opened.
        if(Patterns.WEB_URL.matcher(site_link).matches()) {
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(site_link))
            startActivity(browse)
        }

        // This event is sent whether or not the URL matched and a browser was started.
        Metrics.sendMetric("opening site")
    }

    private fun loginDemo() {
        // The progress dialog appears before the login request is made.
        showProgressDialog()

        val server = resources.getString(R.string.demo_url)
        val login = resources.getString(R.string.demo_login)
        val password = resources.getString(R.string.demo_password)
        val loginData = LoginData(login, password)

        User.getInstance().login(server, loginData, activity,
                LoginFragment.LoginListenerWithAnswers(this, server, login))
        // The event is sent as soon as login() returns, whatever the login's eventual outcome.
        Metrics.sendMetric("onClick Demo log in")
    }
}
