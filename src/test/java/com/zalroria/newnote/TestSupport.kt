package com.zalroria.newnote

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until the condition holds (background threads post their results there). */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

/** The dialog shown last: an appcompat AlertDialog, or a framework one such as ProgressDialog. */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Whether a dialog with this message is showing now. */
fun dialogShows(text: String): Boolean = ShadowDialog.getLatestDialog()?.let { it.isShowing && it.message() == text } == true

fun Dialog.click(button: Int = DialogInterface.BUTTON_POSITIVE) {
    // Listeners set in OnShowListener are only attached once the looper has run.
    idle()
    (if (this is AlertDialog) getButton(button) else (this as android.app.AlertDialog).getButton(button)).performClick()
    idle()
}

/** Picks an entry of a list dialog (setItems) by its text. */
fun Dialog.choose(text: String) {
    idle()
    val list = (this as AlertDialog).listView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.getChildAt(position) ?: list, position, position.toLong())
    idle()
}

/** This view and its descendants that are of the type. */
fun <T : View> View.all(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList())

fun Dialog.fields(): List<EditText> = window!!.decorView.all(EditText::class.java)

fun Dialog.title(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

fun Dialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

/** Fills the dialog's text fields in order and presses its positive button. */
fun Dialog.submit(vararg values: String) {
    fields().zip(values).forEach { (field, value) -> field.setText(value) }
    click()
}

/** Answers BiometricAuth's PIN dialog (Robolectric has no biometric hardware, so the PIN path runs). */
fun enterPin(pin: String = "1234") {
    val dialog = latestDialog()
    dialog.submit(*Array(dialog.fields().size) { pin })
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun toastShown(id: Int): Boolean = ShadowToast.showedToast(string(id))

/** Robolectric reports biometrics as ready; these tests run as on a device without them, so BiometricAuth asks for the PIN. */
fun withoutBiometricHardware() = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
    RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
).setCanAuthenticate(false)
