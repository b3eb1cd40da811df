/*
 * Lets tests hand a real directory to code that writes through the Storage Access Framework. share
 * points the companion's folder at a directory and registers the provider with Robolectric under a
 * fixed authority. It then returns a tree Uri whose document id is root. createDocument and
 * openDocument map ids onto files below that folder. The query methods return one-column cursors
 * holding only ids.
 */
package com.zalroria.newnote

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File

/**
 * Plays the system folder picker's document provider in tests: a real folder, shared as the tree
 * that ACTION_OPEN_DOCUMENT_TREE would hand back. Document ids are paths relative to the folder.
 */
class FolderDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true
    /**
     * Returns a cursor with the root id column and no rows.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf(documentId)) }
    /**
     * Child listings are always empty, so code that lists the folder sees nothing even after files
     * are created.
     */
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
    /**
     * A plain prefix test on ids, so root/a/b counts as a child of root as well as of root/a.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String =
        "$parentDocumentId/$displayName".also { file(it).createNewFile() }
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * Drops the leading root and any slashes, so root/notes.txt maps to notes.txt inside folder.
     */
    private fun file(documentId: String) = File(folder, documentId.removePrefix("root").trimStart('/'))

    companion object {
        private const val AUTHORITY = "com.zalroria.newnote.test.documents"
        // Shared by every provider instance, so only one folder is served at a time. share must
        // run before any document is opened.
        lateinit var folder: File

        /** Registers the provider over the folder and returns the tree Uri the picker would return. */
        fun share(root: File): Uri {
            folder = root
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }
}
