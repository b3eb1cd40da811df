/*
 * Checks the app PIN lock under Robolectric, with every unlock in these tests going through the
 * PIN dialog. The first test turns the lock on from the settings switch. It checks the PIN rules,
 * the stored preference, and switching it off again. The second turns it on from the main menu and
 * reruns App.onCreate to stand for a new process. It then follows a locked editor launch through
 * BiometricLockActivity, a wrong PIN, a cancel and retry, and the editor's relaunch with its
 * original extras.
 */
package com.zalroria.newnote

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * The Robolectric application cast to App so that its onCreate can be invoked again later.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun noBiometrics() = withoutBiometricHardware()

    @Test
    fun settingsSwitchTurnsTheLockOnAfterANewPin() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
        val switch = fragment.findPreference<SwitchPreferenceCompat>("biometric_lock_enabled")!!
        switch.performClick()
        // Too short: the first field gets the four-digit error and the dialog stays up for the
        // next submit.
        latestDialog().submit("12", "12")
        assertEquals(string(R.string.security_pin_four_digits), latestDialog().fields()[0].error.toString())
        latestDialog().submit("1234", "4321")
        assertEquals(string(R.string.security_pin_mismatch), latestDialog().fields()[1].error.toString())
        // A mismatched confirmation leaves the switch off. Only a matching pair, such as 1234
        // twice, turns it on.
        assertFalse(switch.isChecked)
        latestDialog().submit("1234", "1234")
        assertTrue(switch.isChecked)
        assertTrue(AppPreferences.isBiometricLockEnabled(app))
        assertTrue(toastShown(R.string.biometric_lock_enabled_message))
        // Turning the switch off clears the preference at once, with no PIN entered in between.
        switch.performClick()
        assertFalse(AppPreferences.isBiometricLockEnabled(app))
    }

    @Test
    fun lockedStartAsksForThePinAndRelaunchesTheScreenWithItsExtras() {
        // Turned on from the main menu; the lock takes hold in the next process.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.nav_biometric, 0)
        enterPin("2468")
        assertTrue(menu.findItem(R.id.nav_biometric).isChecked)
        // Calling onCreate again stands in for a fresh process start, after which the lock applies
        // to new screens.
        app.onCreate()

        val note = NoteRecord(title = "Hidden").also(NotesStore(app)::save)
        val editor = Robolectric.buildActivity(
            NoteEditorActivity::class.java,
            Intent(app, NoteEditorActivity::class.java).putExtra(NoteEditorActivity.EXTRA_NOTE_ID, note.id)
        ).setup().get()
        // The editor finishes itself at once and starts the lock screen instead, with an intent
        // the lock later uses to relaunch it.
        assertTrue(editor.isFinishing)
        val lockIntent = shadowOf(editor).nextStartedActivity
        assertEquals(BiometricLockActivity::class.java.name, lockIntent.component!!.className)

        val lock = Robolectric.buildActivity(BiometricLockActivity::class.java, lockIntent).setup().get()
        // A wrong PIN sets an error on the field. The negative button then cancels, leaving a
        // cancelled message and exactly one retry button on the lock screen.
        latestDialog().submit("1111")
        assertEquals(string(R.string.security_pin_invalid), latestDialog().fields()[0].error.toString())
        latestDialog().click(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertTrue(lock.window.decorView.all(TextView::class.java).any { it.text == string(R.string.biometric_lock_cancelled) })
        lock.window.decorView.all(Button::class.java).single { it.text == string(R.string.biometric_try_again) }.performClick()
        enterPin("2468")
        assertTrue(lock.isFinishing)
        val relaunched = shadowOf(lock).nextStartedActivity
        assertEquals(NoteEditorActivity::class.java.name, relaunched.component!!.className)
        // The relaunched intent carries the same note id extra as the first launch.
        assertEquals(note.id, relaunched.getLongExtra(NoteEditorActivity.EXTRA_NOTE_ID, 0))

        // Unlocked for the rest of this process: screens open without asking again.
        assertFalse(Robolectric.buildActivity(NoteEditorActivity::class.java, relaunched).setup().get().isFinishing)
        // The main screen also opens without finishing. Its lock menu item now turns the lock off
        // directly, with no PIN asked.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(again.isFinishing)
        val item = again.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_biometric)
        again.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_biometric, 0)
        assertFalse(item.isChecked || AppPreferences.isBiometricLockEnabled(app))
    }
}
