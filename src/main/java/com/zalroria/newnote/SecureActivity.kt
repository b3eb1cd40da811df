/*
 * Base activity that sends the user to BiometricLockActivity and closes itself when the lock is
 * enabled and the app needs an unlock.
 */
package com.zalroria.newnote

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

abstract class SecureActivity : AppCompatActivity() {
    protected fun routeToBiometricLockIfNeeded(): Boolean {
        if (!AppPreferences.isBiometricLockEnabled(this)) return false
        val app = application as App
        if (!app.requiresBiometricUnlock()) return false
        app.beginBiometricUnlock()
        // Relaunch intent for this same class with its extras; returning true tells the caller to
        // stop.
        val target = Intent(this, this::class.java).apply {
            intent?.extras?.let { putExtras(it) }
        }
        startActivity(
            Intent(this, BiometricLockActivity::class.java)
                .putExtra("biometric_target_activity", target)
        )
        finish()
        return true
    }
}
