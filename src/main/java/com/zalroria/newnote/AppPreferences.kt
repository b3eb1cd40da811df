package com.zalroria.newnote

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

/** Reads the settings that SettingsFragment writes to lunar_preferences, and the chosen language. */
object AppPreferences {
    private const val PREFERENCES = "lunar_preferences"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun isBiometricLockEnabled(context: Context): Boolean =
        preferences(context).getBoolean("biometric_lock_enabled", false)

    /** force_white_theme keeps the light theme; otherwise the theme follows the system. */
    fun nightMode(context: Context): Int =
        if (preferences(context).getBoolean("force_white_theme", false)) AppCompatDelegate.MODE_NIGHT_NO
        else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

    /** A context whose resources use the language chosen in LanguageSelectorDialog. */
    fun localizedContext(context: Context): Context {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (locales.isEmpty) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locales[0])
        return context.createConfigurationContext(configuration)
    }

    fun isEnglish(context: Context): Boolean =
        localizedContext(context).resources.configuration.locales[0].language == "en"
}
