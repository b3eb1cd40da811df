package com.zalroria.newnote

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * Keeps, in memory only, whether the app lock has been passed in this process and which locked
 * categories the user has unlocked. Category names are compared case-insensitively.
 */
class App : Application() {
    @Volatile private var biometricUnlocked = false
    private val unlockedCategories = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        // A process started with the lock off stays usable when the lock is turned on in it.
        biometricUnlocked = !AppPreferences.isBiometricLockEnabled(this)
        AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(this))
    }

    /** True until BiometricLockActivity has been passed in this process. */
    fun requiresBiometricUnlock(): Boolean = !biometricUnlocked

    /** Starts an unlock round: every screen stays behind the lock screen until it completes. */
    fun beginBiometricUnlock() {
        biometricUnlocked = false
    }

    fun completeBiometricUnlock() {
        biometricUnlocked = true
    }

    fun isCategoryUnlocked(name: String): Boolean = synchronized(unlockedCategories) {
        name.lowercase(Locale.ROOT) in unlockedCategories
    }

    fun lockCategory(name: String) {
        synchronized(unlockedCategories) { unlockedCategories.remove(name.lowercase(Locale.ROOT)) }
    }

    fun unlockCategory(name: String) {
        synchronized(unlockedCategories) { unlockedCategories.add(name.lowercase(Locale.ROOT)) }
    }
}
