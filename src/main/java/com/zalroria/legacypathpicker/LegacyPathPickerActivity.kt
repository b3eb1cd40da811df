package com.zalroria.legacypathpicker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

/** Lists the folders (and, when picking a file, the files with a wanted extension) of one folder. */
class LegacyPathPickerActivity : AppCompatActivity() {
    private lateinit var current: File
    private var pickFile = false
    private var extensions: List<String> = emptyList()
    private var entries: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lpp_activity_picker)
        pickFile = intent.getBooleanExtra(LegacyPathPicker.EXTRA_PICK_FILE, false)
        extensions = intent.getStringArrayExtra(LegacyPathPicker.EXTRA_EXTENSIONS).orEmpty()
            .map { it.lowercase(Locale.ROOT) }
        @Suppress("DEPRECATION")
        current = Environment.getExternalStorageDirectory()
        findViewById<Button>(R.id.lpp_up).setOnClickListener { current.parentFile?.let(::show) }
        findViewById<Button>(R.id.lpp_select).apply {
            visibility = if (pickFile) View.GONE else View.VISIBLE
            setOnClickListener { finishWith(current) }
        }
        findViewById<ListView>(R.id.lpp_entries).setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            if (entry.isDirectory) show(entry) else finishWith(entry)
        }
        val permission = if (pickFile) Manifest.permission.READ_EXTERNAL_STORAGE else Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_STORAGE)
        }
        show(current)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_STORAGE) show(current)
    }

    private fun show(folder: File) {
        current = folder
        findViewById<TextView>(R.id.lpp_path).text = folder.absolutePath
        val status = findViewById<TextView>(R.id.lpp_status)
        val listed = folder.listFiles()
        entries = listed.orEmpty()
            .filter { it.isDirectory || (pickFile && (extensions.isEmpty() || it.extension.lowercase(Locale.ROOT) in extensions)) }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
        findViewById<ListView>(R.id.lpp_entries).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { if (it.isDirectory) it.name + "/" else it.name })
        status.text = when {
            listed == null && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ->
                getString(R.string.lpp_storage_permission_required)
            listed == null -> getString(R.string.lpp_storage_folder_unreadable)
            entries.isEmpty() -> getString(R.string.lpp_storage_empty_folder)
            else -> ""
        }
    }

    private fun finishWith(file: File) {
        setResult(RESULT_OK, Intent().putExtra(LegacyPathPicker.EXTRA_PATH, file.absolutePath))
        finish()
    }

    private companion object {
        const val REQUEST_STORAGE = 41
    }
}
