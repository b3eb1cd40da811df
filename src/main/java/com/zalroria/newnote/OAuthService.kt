/*
 * Signs a user in by PIN or password and keeps the session in private shared preferences. Each
 * request builds a JSON body and sends it through post, which returns the parsed reply or an error
 * object. A token is generated and stored before the first sign-in request, and acceptSession must
 * then be given the server's reply to mark the session accepted.
 */
package com.zalroria.newnote

import android.content.Context
import android.os.Build
import android.util.Base64
import java.security.SecureRandom
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OAuthService(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val email get() = prefs.getString(KEY_EMAIL, "").orEmpty()
    val token get() = prefs.getString(KEY_TOKEN, "").orEmpty()
    // ensureToken stores the token before the server accepts it, so only acceptSession signs in.
    val isSignedIn get() = token.isNotBlank() && prefs.getBoolean(KEY_ACCEPTED, false)

    /**
     * The email is saved while the body is built, so it is stored even if the request then fails.
     */
    fun sendPin(email: String): JSONObject = post(JSONObject().put("email", email).put("deviceName", deviceName()).put("token", ensureToken()).also { prefs.edit().putString(KEY_EMAIL, email).apply() })
    fun verifyPin(email: String, pin: String): JSONObject = post(JSONObject().put("email", email).put("deviceName", deviceName()).put("token", ensureToken()).put("pin", pin))
    fun passwordLogin(email: String, password: String): JSONObject = post(JSONObject().put("action", "passwordLogin").put("email", email).put("token", ensureToken()).put("password", password.trim()).also { prefs.edit().putString(KEY_EMAIL, email).apply() })
    /**
     * Sends the stored token as is, so a blank token goes out when none is stored.
     */
    fun checkSession(): JSONObject = post(JSONObject().put("action", "checkSession").put("email", email).put("token", token))
    /**
     * The new password is trimmed, and oldPassword is added untrimmed only when non-null.
     */
    fun setPassword(action: String, password: String, oldPassword: String?): JSONObject = post(JSONObject().put("action", action).put("email", email).put("token", token).put("password", password.trim()).also { if (oldPassword != null) it.put("oldPassword", oldPassword) })
    fun acceptSession(result: JSONObject) {
        // A reply without a token field keeps the current token.
        val newToken = result.optString("token", token)
        prefs.edit().putString(KEY_TOKEN, newToken).putBoolean(KEY_ACCEPTED, true).apply()
    }
    fun logout() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_ACCEPTED).apply()
        // Also clears stored credentials in a second preferences file, while the email and device
        // name stay.
        context.getSharedPreferences("notes_sync", Context.MODE_PRIVATE).edit().remove("dav_password").remove("dav_email").apply()
    }

    // Keeps a stored 256-character token, otherwise stores a new random hex token.
    private fun ensureToken(): String {
        if (token.length == 256) return token
        val bytes = ByteArray(128).also { SecureRandom().nextBytes(it) }
        // 128 bytes give 256 hex characters, matching the length check above, so later calls reuse
        // this token.
        val generated = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_TOKEN, generated).apply()
        return generated
    }

    private fun deviceName(): String {
        val saved = prefs.getString(KEY_DEVICE, null)
        if (saved != null) return saved
        val random = ByteArray(4).also { SecureRandom().nextBytes(it) }
        // Four random bytes encode to six URL-safe characters without padding.
        val value = "Android ${Build.MANUFACTURER} ${Build.MODEL}-" + Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        prefs.edit().putString(KEY_DEVICE, value).apply()
        return value
    }

    private fun post(json: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(System.getProperty("newnote.oauth.url") ?: "https://api.sampleapp.example/oauth")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        NetworkSecurity.client(context).newCall(request).execute().use { response ->
            val body = response.body?.string() ?: "{}"
            // A non-JSON body yields an error object holding a message on success or the numeric
            // status otherwise, while valid JSON is returned whatever the status.
            return try { JSONObject(body) } catch (e: Exception) { JSONObject().put("error", if (response.isSuccessful) "Invalid server response" else response.code) }
        }
    }

    companion object {
        const val PREFERENCES = "notes_account"
        const val KEY_EMAIL = "oauthEmail"
        const val KEY_TOKEN = "oauthToken"
        const val KEY_DEVICE = "deviceName"
        const val KEY_ACCEPTED = "oauthAccepted"
    }
}
