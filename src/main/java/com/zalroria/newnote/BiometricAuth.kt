/*
 * Guards actions behind a weak biometric prompt, or else a four-digit PIN kept as a salted SHA-256
 * hex hash in shared preferences. authenticate checks biometric support and falls back to
 * authenticateWithPin on any status other than success, including every device below API 23.
 * authenticateWithPin either runs a create-and-confirm flow when no hash is stored or checks the
 * typed PIN against the stored hash. showPinEntry owns the dialog and its checks; its onPin
 * callback returns true to close the dialog. Callers get the outcome only through the onSuccess
 * and onError callbacks.
 */
package com.zalroria.newnote

import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import java.security.SecureRandom

object BiometricAuth {
    private const val PIN_PREFS = "notes_local_security"
    private const val PIN_HASH = "pin_hash"
    private const val PIN_SALT = "pin_salt"

    fun hasCategoryCredential(activity: FragmentActivity): Boolean {
        // A stored PIN counts as a credential even when the device has no usable biometrics.
        if (activity.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE).contains(PIN_HASH)) return true
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticateCategory(
        activity: FragmentActivity,
        title: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) = authenticate(activity, title, onSuccess, onError)

    fun authenticate(
        activity: FragmentActivity,
        title: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val canAuthenticate = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        } else {
            val manager = BiometricManager.from(activity)
            manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
        }
        // Statuses such as no hardware or nothing enrolled send the user to the PIN instead of
        // reporting an error.
        if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            authenticateWithPin(activity, title, onSuccess, onError)
            return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                // The negative button and a cancelled prompt both come through this callback, so
                // onError gets them. A single failed scan is not overridden and leaves the prompt
                // open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(title))
            .setSubtitle(activity.getString(R.string.biometric_prompt_subtitle))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .build()
        prompt.authenticate(info)
    }

    private fun authenticateWithPin(
        activity: FragmentActivity,
        title: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val preferences = activity.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE)
        val savedHash = preferences.getString(PIN_HASH, null)
        // On first use the PIN is created. The salt is 16 random bytes stored as 32 hex
        // characters, and the callback returns true so the dialog closes.
        if (savedHash == null) {
            showPinEntry(activity, title, R.string.create_security_pin, onError) { pin ->
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                preferences.edit()
                    .putString(PIN_SALT, salt.toHex())
                    .putString(PIN_HASH, hashPin(salt, pin))
                    .apply()
                onSuccess()
                true
            }
            return
        }
        val salt = preferences.getString(PIN_SALT, null)?.hexToBytes()
        // A hash with a missing or undecodable salt can never be checked, so both keys are cleared
        // and the next call starts the create flow.
        if (salt == null) {
            preferences.edit().remove(PIN_HASH).remove(PIN_SALT).apply()
            onError(activity.getString(R.string.security_pin_reset))
            return
        }
        // The hex strings are compared as bytes with MessageDigest.isEqual. A false result keeps
        // the dialog open and shows the invalid-PIN error.
        showPinEntry(activity, title, R.string.enter_security_pin, onError) { pin ->
            MessageDigest.isEqual(
                hashPin(salt, pin).toByteArray(),
                savedHash.toByteArray()
            ).also { matches ->
                if (matches) onSuccess()
            }
        }
    }

    private fun showPinEntry(
        activity: FragmentActivity,
        title: Int,
        hint: Int,
        onError: (String) -> Unit,
        onPin: (String) -> Boolean
    ) {
        val pin = pinField(activity, hint)
        // The hint resource tells create mode from check mode, and only create mode gets a confirm
        // field.
        val confirm = if (hint == R.string.create_security_pin) {
            pinField(activity, R.string.security_pin_confirm_hint)
        } else null
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(8), activity.dp(24), 0)
            addView(pin)
            if (confirm != null) addView(confirm)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton(R.string.continue_label, null)
            .setNegativeButton(R.string.cancel) { _, _ -> onError(activity.getString(R.string.security_pin_cancelled)) }
            .create()
        // The click handler is attached after show so that it replaces the default one. Without
        // that, the positive button would dismiss the dialog even when a check fails.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = pin.text.toString()
                when {
                    // The checks run in order, so onPin only ever sees exactly four characters
                    // that match the confirm field; with the length filter, this branch catches
                    // shorter input.
                    value.length != 4 -> pin.error = activity.getString(R.string.security_pin_four_digits)
                    confirm != null && confirm.text.toString() != value -> confirm.error = activity.getString(R.string.security_pin_mismatch)
                    onPin(value) -> dialog.dismiss()
                    else -> pin.error = activity.getString(R.string.security_pin_invalid)
                }
            }
        }
        dialog.show()
    }

    private fun pinField(activity: FragmentActivity, hint: Int): EditText = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        setHint(hint)
        transformationMethod = PasswordTransformationMethod.getInstance()
    }

    private fun hashPin(salt: ByteArray, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(salt + pin.toByteArray()).toHex()

    /**
     * %02x gives two lowercase characters per byte, so a negative byte such as -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToBytes(): ByteArray? = try {
        // An odd length or a non-hex pair gives null; for example "0aff" becomes the bytes 10 and
        // -1.
        if (length % 2 != 0) null else chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    } catch (e: Exception) {
        null
    }

    /**
     * Rounds to the nearest pixel; 24 at density 2.75 gives 66.5, which truncates to 66.
     */
    private fun FragmentActivity.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
