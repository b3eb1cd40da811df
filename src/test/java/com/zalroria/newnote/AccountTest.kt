/*
 * Drives the account flow of MainActivity under Robolectric against a MockWebServer standing in
 * for the sign-in endpoint. Its URL is handed over through the newnote.oauth.url system property
 * before the activity is built. Each step queues JSON replies with answer, opens the toolbar's
 * account item, and fills the dialog shown. It then reads back with request the JSON body the app
 * posted, in the order the replies were used. Assertions cover toasts, the fields sent, the
 * profile dialog and the sign-in state kept by OAuthService.
 */
package com.zalroria.newnote

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.widget.Toolbar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A fresh server per test instance: start binds it and stop shuts it down, so each test gets
     * its own port and reply queue.
     */
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server.start()
        // Set before the activity is built, because the account calls made from it must reach this
        // server. Clearing it in stop keeps it from reaching other test classes.
        System.setProperty("newnote.oauth.url", server.url("/oauth").toString())
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        System.clearProperty("newnote.oauth.url")
        server.shutdown()
    }

    /**
     * MockWebServer serves queued replies first in, first out. A reply must be queued before the
     * action that sends its request, so a two-step sign-in queues both replies first.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    /**
     * takeRequest without a timeout blocks until the next recorded request arrives, in arrival
     * order. Each call pairs with one earlier answer, and a call for a request never sent would
     * hang.
     */
    private fun request(): JSONObject = JSONObject(server.takeRequest().body.readUtf8())

    /**
     * Opens the account entry from the toolbar menu, then idles, so the dialog it shows is in
     * place before latestDialog is read.
     */
    private fun account() = main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_account, 0).also { idle() }

    /**
     * Used for steps that go through the server, where the toast comes later. The invalid-email
     * check asserts at once because no request is made.
     */
    private fun waitForToast(id: Int) = waitUntil { toastShown(id) }

    @Test
    fun signInWithAnEmailedPin() {
        account()
        // Refused locally with no reply queued. The first request taken below is therefore the one
        // for the valid address.
        latestDialog().submit("not-an-email", "")
        assertTrue(toastShown(R.string.invalid_email))

        answer("""{"sent":true}""")
        account()
        latestDialog().submit("ann@example.com", "")
        waitForToast(R.string.pin_sent)
        val sent = request()
        assertEquals("ann@example.com", sent.getString("email"))
        // A submission with an empty PIN field asks for a PIN to be emailed, so the body has the
        // email and no pin key.
        assertFalse(sent.has("pin"))

        answer("""{"error":"Wrong PIN"}""")
        latestDialog().submit("000000")
        waitForToast(R.string.pin_failed)
        assertEquals("000000", request().getString("pin"))
        answer("""{"sent":true}""")
        // The neutral button requests the PIN again. Its request is taken and dropped so the next
        // request call returns the correct PIN check.
        latestDialog().click(DialogInterface.BUTTON_NEUTRAL)
        waitForToast(R.string.pin_resent)
        request()

        // Both replies are queued up front: the first answers the PIN check with a session token,
        // the second answers the profile lookup that follows. The request order asserted below
        // matches, with the pin first and then the token.
        answer("""{"token":"session-1","email":"ann@example.com"}""")
        answer("""{"email":"ann@example.com","hasPassword":false}""")
        latestDialog().submit("123456")
        waitUntil { latestDialog().title() == string(R.string.profile) && latestDialog().isShowing }
        assertEquals("ann@example.com", latestDialog().message())
        assertEquals("123456", request().getString("pin"))
        assertEquals("session-1", request().getString("token"))
        // A new OAuthService instance still reports signed in, so the session is kept outside any
        // one service object.
        assertTrue(OAuthService(context).isSignedIn)
        assertEquals(string(R.string.profile), main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_account).title)
    }

    @Test
    fun passwordSignInProfilePasswordChangeAndSignOut() {
        answer("""{"error":"Wrong email or password"}""")
        account()
        latestDialog().submit("bob@example.com", "wrong")
        waitForToast(R.string.login_failed)
        // The failed attempt was sent with action passwordLogin, and nothing was stored as signed
        // in.
        assertEquals("passwordLogin", request().getString("action"))
        assertFalse(OAuthService(context).isSignedIn)

        answer("""{"token":"session-2"}""")
        answer("""{"email":"bob@example.com","hasPassword":true}""")
        account()
        latestDialog().submit("bob@example.com", "right")
        waitUntil { latestDialog().title() == string(R.string.profile) && latestDialog().isShowing }
        assertEquals("bob@example.com", latestDialog().message())
        assertEquals("right", request().getString("password"))
        // Drops the profile lookup request that followed the successful login.
        request()

        // The profile offers the password change: the current and the new password.
        latestDialog().click()
        assertEquals(2, latestDialog().fields().size)
        // An empty new password is refused locally with no request, so the test reopens the
        // profile and queues a fresh profile reply for it.
        latestDialog().submit("right", "")
        assertTrue(toastShown(R.string.invalid_new_password))
        answer("""{"email":"bob@example.com","hasPassword":true}""")
        account()
        waitUntil { latestDialog().title() == string(R.string.profile) && latestDialog().isShowing }
        assertEquals("bob@example.com", latestDialog().message())
        request()
        answer("""{"saved":true}""")
        latestDialog().click()
        latestDialog().submit("right", "newer")
        waitForToast(R.string.password_saved)
        val change = request()
        // Checks four fields of the change request in one assertion: the new password goes as
        // password, the current one as oldPassword, along with the session-2 token.
        assertEquals(listOf("changePassword", "newer", "right", "session-2"), listOf("action", "password", "oldPassword", "token").map(change::getString))

        // A refused session still lets the user sign out; sign-out keeps the email, drops the sync password.
        context.getSharedPreferences("notes_sync", Context.MODE_PRIVATE).edit().putString("dav_password", "dav-secret").commit()
        answer("""{"error":"Unknown session"}""")
        account()
        // An Unknown session reply leaves the profile dialog showing the load-failure message
        // instead of an email.
        waitUntil { latestDialog().message() == string(R.string.profile_load_failed) }
        // The negative button signs out even though the profile could not be loaded.
        latestDialog().click(DialogInterface.BUTTON_NEGATIVE)
        val signedOut = OAuthService(context)
        assertFalse(signedOut.isSignedIn)
        assertEquals("bob@example.com", signedOut.email)
        assertFalse(context.getSharedPreferences("notes_sync", Context.MODE_PRIVATE).contains("dav_password"))
        assertEquals(string(R.string.sign_in), main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_account).title)
    }
}
