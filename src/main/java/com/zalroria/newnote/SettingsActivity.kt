/*
 * Settings screen that runs the biometric-lock check, then shows the settings layout with a
 * toolbar whose title and back label come from the localized context.
 */
package com.zalroria.newnote

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

class SettingsActivity : SecureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before setContentView when this activity has finished to show the lock screen.
        if (routeToBiometricLockIfNeeded()) return
        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.settings_toolbar).apply {
            title = AppPreferences.localizedContext(this@SettingsActivity)
                .getString(R.string.menu_settings)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = AppPreferences.localizedContext(this@SettingsActivity)
                .getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
    }
}
