/*
 * Reports analytics events to Fabric Answers, tagging each with the current user's server with its
 * scheme removed. It also stores the login and server URL as Crashlytics keys so that crash
 * reports carry them.
 */
package com.draralor.automap

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.draralor.automap.models.LoginData
import io.fabric.sdk.android.Fabric

class Metrics {

    companion object Methods {

        fun sendMetric(eventName: String, key: String, value: String) {
            var server = User.getInstance().GetServer()

            // A null or empty server becomes "empty", so the server attribute is always present.
            if(server.isNullOrEmpty()) {
                server = "empty"
            }

            // replace removes every occurrence, not only a leading one.
            server = server.replace("http://", "")
            server = server.replace("https://", "")

            Answers.getInstance().logCustom(CustomEvent(eventName)
                    .putCustomAttribute(key, value)
                    .putCustomAttribute("server", server)
            )
        }

        fun sendMetric(eventName: String) {
            var server = User.getInstance().GetServer()

            if(server.isNullOrEmpty()) {
                server = "empty"
            }

            server = server.replace("http://", "")
            server = server.replace("https://", "")
            Answers.getInstance().logCustom(CustomEvent(eventName)
                    .putCustomAttribute("server", server)
            )
        }

        fun updateUserData(loginData: LoginData, server: String) {
            // The server is stored exactly as passed in, scheme included, unlike the metric
            // attribute.
            val instance = Fabric.getKit(Crashlytics::class.java).core

            instance.setString("login", loginData.login)
            instance.setString("server_url", server)
        }
    }
}
