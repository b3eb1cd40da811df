package com.zalroria.legacypathpicker

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Folder and file picker by filesystem path, for Android versions that still let apps read and
 * write shared storage by path (below Android 10).
 */
object LegacyPathPicker {
    internal const val EXTRA_PATH = "lpp_selected_path"
    internal const val EXTRA_EXTENSIONS = "lpp_extensions"
    internal const val EXTRA_PICK_FILE = "lpp_pick_file"

    fun isSupported(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** The path the picker returned, or null when nothing was picked. */
    fun selectedPath(intent: Intent?): String? = intent?.getStringExtra(EXTRA_PATH)

    /** Picks a file whose name ends with one of the extensions (any file when none are given). */
    fun fileIntent(context: Context, extensions: Array<String> = emptyArray()): Intent =
        Intent(context, LegacyPathPickerActivity::class.java)
            .putExtra(EXTRA_PICK_FILE, true)
            .putExtra(EXTRA_EXTENSIONS, extensions)

    fun folderIntent(context: Context): Intent =
        Intent(context, LegacyPathPickerActivity::class.java).putExtra(EXTRA_PICK_FILE, false)
}
