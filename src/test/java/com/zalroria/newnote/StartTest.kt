/*
 * Smoke-tests the launcher path: MainActivity starts on an empty store, then each menu item and
 * button is clicked and the intent it starts is recorded. Every target activity is built from its
 * own intent to confirm it starts without finishing. The test also checks the encryption
 * preference title on the settings screen, and that the update item starts an ACTION_VIEW intent
 * for the app's store search.
 */
package com.zalroria.newnote

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensAndReachesEveryScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.application is App)
        assertEquals(main.getString(R.string.notes_empty), main.findViewById<TextView>(R.id.status_text).text.toString())
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Performs the click, then takes the next started intent. Each call consumes one intent,
        // so the clicks must run in the listed order.
        fun opened(click: () -> Unit): Intent = click().let { shadowOf(main).nextStartedActivity }

        val screens = listOf(
            opened { menu.performIdentifierAction(R.id.nav_settings, 0) },
            opened { menu.performIdentifierAction(R.id.nav_information, 0) },
            opened { menu.performIdentifierAction(R.id.nav_help, 0) },
            opened { main.findViewById<android.view.View>(R.id.categories_button).performClick() },
            opened { main.findViewById<android.view.View>(R.id.new_note_button).performClick() },
        )
        // The expected class names follow the same order as the clicks above.
        assertEquals(
            listOf(SettingsActivity::class.java, InformationActivity::class.java, HelpActivity::class.java, CategoryActivity::class.java, NoteEditorActivity::class.java).map { it.name },
            screens.map { it.component!!.className }
        )
        screens.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Activity>
            assertFalse(Robolectric.buildActivity(type, intent).setup().get().isFinishing)
        }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, screens[0]).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
        assertEquals(string(R.string.offline_encryption_title), fragment.findPreference<Preference>("offline_encryption_keys")!!.title)

        val store = opened { menu.performIdentifierAction(R.id.nav_update, 0) }
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The search link carries the app's package name as the query.
        assertEquals("https://apps.vendor.example/?q=com.zalroria.newnote", store.dataString)
    }
}
