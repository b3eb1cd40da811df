/*
 * Shows app details, then checks for a newer release in the background and reveals an update link
 * only when one is found. onCreate fills the labels from localized resources, hides the link, and
 * hands the status and link views to checkForAppUpdate. That method runs the check on its own
 * thread and posts the result back.
 */
package com.zalroria.newnote

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import huynguyen.hlibs.android.inet.Browser

class InformationActivity : SecureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (routeToBiometricLockIfNeeded()) return
        setContentView(R.layout.activity_information)
        val strings = AppPreferences.localizedContext(this).resources
        val toolbar = findViewById<Toolbar>(R.id.information_toolbar)
        toolbar.title = strings.getString(R.string.information)
        toolbar.setNavigationIcon(R.drawable.outline_chevron_left)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.information_developed_by).text = strings.getString(R.string.developed_by)
        findViewById<TextView>(R.id.information_website).apply {
            text = "https://www.vendor.example"
            setOnClickListener { Browser.openLink(this@InformationActivity, "https://www.vendor.example") }
        }
        // The version and build date are fixed strings passed as format arguments into the
        // localized templates.
        findViewById<TextView>(R.id.information_version).text = strings.getString(R.string.app_version, "1.1.16.apk")
        findViewById<TextView>(R.id.information_build_date).text =
            strings.getString(R.string.build_date, "03:48 AM 21/11/2026")

        val updateStatus = findViewById<TextView>(R.id.information_update_status)
        updateStatus.text = strings.getString(R.string.checking_for_updates)

        val updateLink = findViewById<TextView>(R.id.information_update_link)
        updateLink.text = strings.getString(R.string.update)
        updateLink.setOnClickListener {
            Browser.openLink(this, "https://apps.vendor.example/?q=com.zalroria.newnote")
        }
        // The link stays hidden until checkForAppUpdate sees a true result; the false and null
        // cases leave it hidden.
        updateLink.visibility = View.GONE

        checkForAppUpdate(updateStatus, updateLink, strings)
    }

    /**
     * AppUpdateChecker is called on a separate thread named NotesUpdateCheck. Its result is
     * applied inside runOnUiThread because views may only be changed on the main thread.
     */
    private fun checkForAppUpdate(status: TextView, updateLink: TextView, strings: Resources) {
        Thread({
            val result = AppUpdateChecker.checkForAppUpdate(this)
            runOnUiThread {
                // The result has three states: true means an update exists, false means none, and
                // null means the check failed.
                when (result) {
                    true -> {
                        status.text = strings.getString(R.string.update_available)
                        updateLink.visibility = View.VISIBLE
                    }
                    false -> status.text = strings.getString(R.string.no_updates_available)
                    null -> status.text = strings.getString(R.string.update_check_failed)
                }
            }
        }, "NotesUpdateCheck").start()
    }
}
