package com.zalroria.newnote

import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyScreenOpensWithItsLayout() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(main.getString(R.string.notes_empty), main.findViewById<TextView>(R.id.status_text).text.toString())
        assertFalse(main.isFinishing)
        listOf(NoteEditorActivity::class.java, CategoryActivity::class.java, HelpActivity::class.java, InformationActivity::class.java)
            .forEach { assertFalse(Robolectric.buildActivity(it).setup().get().isFinishing) }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as PreferenceFragmentCompat
        assertTrue(fragment is SettingsFragment)
        assertTrue(fragment.findPreference<androidx.preference.Preference>("offline_encryption_keys") != null)
    }
}
