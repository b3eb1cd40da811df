/*
 * Shows a localized help screen whose rows open community pages in a browser, compose a support
 * email, or copy a contact handle to the clipboard. After the lock check passes, onCreate sets
 * every label and click listener. The email and copy actions report their outcome in the shared
 * status text view. That view is looked up last, but it is set before any click can run.
 */
package com.zalroria.newnote

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import huynguyen.hlibs.android.inet.Browser

class HelpActivity : SecureActivity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the lock check reports true, the method returns before the layout is set, so none
        // of the views below exist.
        if (routeToBiometricLockIfNeeded()) return
        setContentView(R.layout.activity_help)
        val strings = AppPreferences.localizedContext(this).resources
        val toolbar = findViewById<Toolbar>(R.id.help_toolbar)
        toolbar.title = strings.getString(R.string.help)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.help_facebook_group).text = strings.getString(R.string.facebook_group)
        findViewById<LinearLayout>(R.id.help_facebook_group_row).setOnClickListener {
            open("https://www.facebook.com/share/g/ExampleGroup/")
        }
        findViewById<TextView>(R.id.help_follow_page).text = strings.getString(R.string.follow_page)
        findViewById<LinearLayout>(R.id.help_follow_page_row).setOnClickListener {
            // The link is chosen by AppPreferences.isEnglish, so the two languages open different
            // profile pages.
            open(if (AppPreferences.isEnglish(this)) "https://www.facebook.com/profile.php?id=100000000000001" else "https://www.facebook.com/profile.php?id=100000000000002")
        }
        findViewById<LinearLayout>(R.id.help_reddit_row).setOnClickListener { open("https://www.reddit.com/r/ExampleSupport/") }
        findViewById<TextView>(R.id.help_email).apply {
            text = strings.getString(R.string.email)
            setOnClickListener {
                val subject = strings.getString(R.string.email_subject)
                try {
                    // The localized subject is percent-encoded so spaces or ampersands do not
                    // break the mailto query; for example "Help & bugs" becomes Help%20%26%20bugs.
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example?subject=${Uri.encode(subject)}")))
                } catch (_: ActivityNotFoundException) {
                    // This is thrown when no app handles SENDTO, and a message is shown in place
                    // of a crash.
                    status.text = strings.getString(R.string.no_email_app)
                }
            }
        }
        findViewById<TextView>(R.id.help_telegram).apply { text = strings.getString(R.string.telegram_copy); setOnClickListener { copyContact() } }
        findViewById<TextView>(R.id.help_messenger).apply { text = strings.getString(R.string.messenger_copy); setOnClickListener { copyContact() } }
        status = findViewById(R.id.help_status)
    }

    private fun open(url: String) { Browser.openLink(this, url) }
    /**
     * Both the Telegram and Messenger rows copy the same plain-text handle, then confirm in the
     * status view.
     */
    private fun copyContact() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("examplecontact", "examplecontact"))
        status.text = AppPreferences.localizedContext(this).getString(R.string.copied_to_clipboard)
    }
}
