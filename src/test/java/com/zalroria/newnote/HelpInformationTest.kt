/*
 * Checks HelpActivity's rows and InformationActivity's version display and update check. Each help
 * row is clicked, and the next started activity's Intent is checked for its action and data. The
 * mail row is also tried with activity checking on, so an intent nothing can handle turns into a
 * status message. The update test serves version feeds from a MockWebServer named by the
 * newnote.update.url property: a higher versionCode, an equal one, and none once the server is
 * shut down.
 */
package com.zalroria.newnote

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpInformationTest {
    private val feed = MockWebServer()

    @After
    fun stopFeed() {
        // Cleared after each test so a later test does not reach a shut-down server.
        System.clearProperty("newnote.update.url")
        feed.shutdown()
    }

    @Test
    fun helpRowsOpenTheirLinksMailAndCopyTheContact() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertEquals(string(R.string.help), help.findViewById<Toolbar>(R.id.help_toolbar).title)
        // Clicks the view and returns the intent Robolectric recorded as started by that click.
        fun opened(id: Int): Intent = help.findViewById<View>(id).performClick().let { shadowOf(help).nextStartedActivity }
        assertEquals("https://www.facebook.com/share/g/ExampleGroup/", opened(R.id.help_facebook_group_row).dataString)
        assertEquals("https://www.facebook.com/profile.php?id=100000000000001", opened(R.id.help_follow_page_row).dataString)
        assertEquals("https://www.reddit.com/r/ExampleSupport/", opened(R.id.help_reddit_row).let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString })
        val mail = opened(R.id.help_email)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example?subject=NewNote%20support", mail.dataString)
        // Without an email app the row says so instead of crashing.
        shadowOf(help.application).checkActivities(true)
        help.findViewById<View>(R.id.help_email).performClick()
        assertEquals(string(R.string.no_email_app), help.findViewById<TextView>(R.id.help_status).text.toString())

        help.findViewById<View>(R.id.help_telegram).performClick()
        val clipboard = help.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The contact row copies its handle as plain text, and the status line confirms the copy.
        assertEquals("examplecontact", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(string(R.string.copied_to_clipboard), help.findViewById<TextView>(R.id.help_status).text.toString())

        // The toolbar's back arrow closes the screen.
        help.findViewById<Toolbar>(R.id.help_toolbar).all(ImageButton::class.java)
            .single { it.contentDescription == string(R.string.back) }.performClick()
        assertTrue(help.isFinishing)
    }

    private fun information(): InformationActivity = Robolectric.buildActivity(InformationActivity::class.java).setup().get()

    private fun InformationActivity.status() = findViewById<TextView>(R.id.information_update_status).text.toString()

    @Test
    fun informationShowsTheBuildAndTheUpdateCheckOutcomes() {
        // Replies go to the screens in order. The first gets 17 and reports an update, and the
        // second gets 16 and reports none, so the build's version code is 16.
        feed.enqueue(MockResponse().setBody("""{"versionCode":17}"""))
        feed.enqueue(MockResponse().setBody("""{"versionCode":16}"""))
        // Started after queuing and before the property is set, because the URL exists only once
        // the server runs.
        feed.start()
        System.setProperty("newnote.update.url", feed.url("/version.json").toString())

        val newer = information()
        assertEquals(string(R.string.app_version, "1.1.16.apk"), newer.findViewById<TextView>(R.id.information_version).text.toString())
        assertEquals(string(R.string.build_date, "03:48 AM 21/11/2026"), newer.findViewById<TextView>(R.id.information_build_date).text.toString())
        newer.findViewById<View>(R.id.information_website).performClick()
        assertEquals("https://www.vendor.example", shadowOf(newer).nextStartedActivity.dataString)
        waitUntil { newer.status() == string(R.string.update_available) }
        val link = newer.findViewById<TextView>(R.id.information_update_link)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        // The update link opens the store search for this package.
        assertEquals("https://apps.vendor.example/?q=com.zalroria.newnote", shadowOf(newer).nextStartedActivity.dataString)

        val same = information()
        waitUntil { same.status() == string(R.string.no_updates_available) }
        assertEquals(View.GONE, same.findViewById<TextView>(R.id.information_update_link).visibility)

        // With the server shut down the next fetch fails, which the third screen reports as a
        // failed check.
        feed.shutdown()
        val offline = information()
        waitUntil { offline.status() == string(R.string.update_check_failed) }
    }
}
