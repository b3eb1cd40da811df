// Stand-in for the huynguyen.hlibs helper library (no registry serves it): the language picker that
// SettingsFragment and MainActivity show. It offers English and Vietnamese and applies the choice
// app-wide with AppCompatDelegate.setApplicationLocales.
package huynguyen.hlibs.android.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LanguageSelectorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val current = AppCompatDelegate.getApplicationLocales()[0]?.language ?: "en"
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(NAMES, TAGS.indexOf(current).coerceAtLeast(0)) { dialog, which ->
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(TAGS[which]))
                dialog.dismiss()
            }
            .create()
    }

    companion object {
        private val TAGS = listOf("en", "vi")
        private val NAMES = arrayOf("English", "Tiếng Việt")

        fun show(fragmentManager: FragmentManager) {
            LanguageSelectorDialog().show(fragmentManager, "language_selector")
        }
    }
}
