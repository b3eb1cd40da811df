/*
 * Encrypts and decrypts note text with AES-256-GCM through BouncyCastle, producing the prefix
 * followed by URL-safe Base64 of a version byte, a 12-byte nonce and the ciphertext with its
 * 16-byte tag. inspect sorts stored strings so that decrypt only proceeds on well-formed version-1
 * payloads. Keys come from padded passwords, from random generation, or from files in the app's
 * files directory: a live master key, a pending one, a previous one and per-category files.
 * Rotation saves a pending key, and promotePendingMasterKey then moves it into the live slot.
 */
package com.zalroria.newnote

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Authenticated local note encryption.
 *
 * The version-1 scheme is AES-256-GCM through BouncyCastle.
 * A category/master password is accepted only as an explicit UTF-8 password and converted
 * to a 32-byte AES key. Random 32-byte keys are used directly as AES-256 keys.
 */
object EncryptedNoteCrypto {
    const val PREFIX = "ZALRORIA-ENC-V1:BASE64:"
    const val KEY_PREFIX = "ZALRORIA-KEY-V1:BASE64:"

    /**
     * Written as the first byte of every payload; inspect reports any other leading byte as
     * UNSUPPORTED.
     */
    private const val VERSION: Byte = 1
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * 128 bits gives 16 tag bytes, so the shortest valid decoded payload is 1 + 12 + 16 = 29
     * bytes, which is what empty plaintext produces.
     */
    private const val TAG_BYTES = TAG_BITS / 8
    private const val KEY_BYTES = 32
    private const val MASTER_KEY_FILE = "notes-encryption.key"
    private const val PENDING_KEY_FILE = "notes-encryption.pending.key"
    private const val PREVIOUS_KEY_FILE = "notes-encryption.previous.key"
    private val utf8: Charset = Charset.forName("UTF-8")

    /**
     * PLAIN means the string lacks the generic encrypted marker and is ordinary text; INVALID
     * means the version-1 prefix with an undecodable or too-short body; UNSUPPORTED covers other
     * markers or version bytes.
     */
    enum class Format {
        PLAIN,
        SUPPORTED,
        INVALID,
        UNSUPPORTED,
    }

    /**
     * version stays null for PLAIN and for unrecognised prefixes, and otherwise holds the expected
     * or decoded version.
     */
    data class Payload(
        val format: Format,
        val version: Int? = null,
    )

    fun inspect(value: String?): Payload {
        /**
         * Checks run from cheapest to costliest, and null counts as PLAIN so nullable fields can
         * be passed straight in.
         */
        if (value == null || !value.startsWith("ZALRORIA-ENC-")) return Payload(Format.PLAIN)
        if (!value.startsWith(PREFIX)) return Payload(Format.UNSUPPORTED)
        val bytes = try {
            decodeBase64Url(value.substring(PREFIX.length))
        } catch (_: IllegalArgumentException) {
            // The prefix already claims version 1, so decode failures report that version.
            return Payload(Format.INVALID, version = VERSION.toInt())
        }
        if (bytes.isEmpty()) return Payload(Format.INVALID, version = VERSION.toInt())
        /**
         * Masking reads the byte as 0..255 rather than as a signed value.
         */
        val version = bytes[0].toInt() and 0xff
        if (version != VERSION.toInt()) return Payload(Format.UNSUPPORTED, version = version)
        /**
         * A 28-byte body, for example, cannot hold a nonce plus a full tag and is INVALID.
         */
        if (bytes.size < 1 + NONCE_BYTES + TAG_BYTES) {
            return Payload(Format.INVALID, version = version)
        }
        return Payload(Format.SUPPORTED, version = version)
    }

    @Throws(IllegalArgumentException::class)
    fun passwordToKey(password: String): ByteArray {
        val bytes = password.toByteArray(utf8)
        // The limit counts UTF-8 bytes, not characters: sixteen 2-byte characters make 32 bytes
        // and are used directly, while seventeen make 34 and are rejected.
        require(bytes.isNotEmpty() && bytes.size <= KEY_BYTES) {
            "Password must be between 1 and $KEY_BYTES UTF-8 bytes."
        }
        if (bytes.size == KEY_BYTES) return bytes
        // Shorter passwords are right-padded with spaces up to the key length.
        val key = ByteArray(KEY_BYTES) { 32 }
        // copyInto overwrites only the leading bytes, so "abc" becomes 3 password bytes followed
        // by 29 spaces.
        bytes.copyInto(key)
        return key
    }

    fun decodeKey(value: String): ByteArray {
        // Trimming and the optional prefix removal let both a whole key file and a bare Base64
        // body decode.
        val key = decodeBase64Url(value.trim().removePrefix(KEY_PREFIX))
        require(key.size == KEY_BYTES) { "The encryption key must contain exactly $KEY_BYTES bytes." }
        return key
    }

    fun encodeKeyFile(key: ByteArray): String {
        require(key.size == KEY_BYTES) { "Invalid AES-256 key." }
        return KEY_PREFIX + encodeBase64Url(key)
    }

    fun generateKey(): ByteArray {
        val key = ByteArray(KEY_BYTES)
        SecureRandom().nextBytes(key)
        return key
    }

    /**
     * A fresh random nonce on each call means encrypting the same text twice gives different
     * output.
     */
    @Throws(InvalidCipherTextException::class)
    fun encrypt(plaintext: String, key: ByteArray): String {
        require(key.size == KEY_BYTES) { "Invalid AES-256 key." }
        val nonce = ByteArray(NONCE_BYTES)
        SecureRandom().nextBytes(nonce)
        val input = plaintext.toByteArray(utf8)
        val cipher = GCMBlockCipher(AESEngine())
        cipher.init(true, AEADParameters(KeyParameter(key), TAG_BITS, nonce))
        // For encryption the output size includes the tag, so 5 input bytes need 21.
        val ciphertext = ByteArray(cipher.getOutputSize(input.size))
        val processed = cipher.processBytes(input, 0, input.size, ciphertext, 0)
        // doFinal flushes the remaining bytes and appends the tag; final is the total count
        // written.
        val final = processed + cipher.doFinal(ciphertext, processed)
        val output = ByteArray(1 + NONCE_BYTES + final)
        output[0] = VERSION
        nonce.copyInto(output, 1)
        ciphertext.copyInto(output, 1 + NONCE_BYTES, 0, final)
        return PREFIX + encodeBase64Url(output)
    }

    /**
     * Wrong keys or altered bytes fail the tag check inside doFinal and throw
     * InvalidCipherTextException, so no plaintext is returned.
     */
    @Throws(InvalidCipherTextException::class)
    fun decrypt(value: String, key: ByteArray): String {
        require(key.size == KEY_BYTES) { "Invalid AES-256 key." }
        val payload = inspect(value)
        require(payload.format == Format.SUPPORTED) { "Encrypted note format is unsupported." }
        // The SUPPORTED check guarantees at least 29 bytes, so both ranges below stay within the
        // array.
        val bytes = decodeBase64Url(value.substring(PREFIX.length))
        val nonce = bytes.copyOfRange(1, 1 + NONCE_BYTES)
        val ciphertextAndTag = bytes.copyOfRange(1 + NONCE_BYTES, bytes.size)
        val cipher = GCMBlockCipher(AESEngine())
        cipher.init(false, AEADParameters(KeyParameter(key), TAG_BITS, nonce))
        // For decryption the output size excludes the 16 tag bytes.
        val plain = ByteArray(cipher.getOutputSize(ciphertextAndTag.size))
        val processed = cipher.processBytes(ciphertextAndTag, 0, ciphertextAndTag.size, plain, 0)
        val final = processed + cipher.doFinal(plain, processed)
        return String(plain, 0, final, utf8)
    }

    /**
     * Returns the first candidate, or null when none loaded, and zero-fills every other array; the
     * identity comparison keeps the selected array from being cleared.
     */
    fun loadCategoryKey(context: Context, category: String): ByteArray? {
        val keys = loadCategoryKeys(context, category)
        return keys.firstOrNull().also { selected ->
            keys
                .filter { it !== selected }
                .forEach { it.fill(0) }
        }
    }

    /**
     * Candidates come in pending, live, previous, category order, and each load is wrapped in
     * runCatching so a missing, unreadable or malformed file simply drops that candidate.
     */
    fun loadCategoryKeys(context: Context, category: String): MutableList<ByteArray> {
        val keys = mutableListOf<ByteArray>()
        runCatching { loadPendingMasterKey(context) }.getOrNull()?.let(keys::add)
        runCatching { loadMasterKey(context) }.getOrNull()?.let(keys::add)
        runCatching { loadPreviousMasterKey(context) }.getOrNull()?.let(keys::add)
        val typed = File(context.filesDir, categoryKeyFileName(category))
        if (typed.isFile) {
            runCatching { decodeKey(typed.readText(Charsets.UTF_8)) }.getOrNull()?.let(keys::add)
        }
        return keys
    }

    @Throws(IOException::class)
    fun saveCategoryKey(context: Context, category: String, key: ByteArray) {
        // Overwrites any existing key file for the same normalised category.
        File(context.filesDir, categoryKeyFileName(category)).writeText(
            encodeKeyFile(key),
            Charsets.UTF_8,
        )
    }

    @Throws(IOException::class)
    fun loadMasterKey(context: Context): ByteArray? =
        File(context.filesDir, MASTER_KEY_FILE).takeIf(File::isFile)?.readText(Charsets.UTF_8)?.let(::decodeKey)

    @Throws(IOException::class)
    fun saveMasterKey(context: Context, key: ByteArray) {
        File(context.filesDir, MASTER_KEY_FILE).writeText(encodeKeyFile(key), Charsets.UTF_8)
    }

    @Throws(IOException::class)
    fun savePendingMasterKey(context: Context, key: ByteArray) {
        File(context.filesDir, PENDING_KEY_FILE).writeText(encodeKeyFile(key), Charsets.UTF_8)
    }

    @Throws(IOException::class)
    fun loadPendingMasterKey(context: Context): ByteArray? =
        File(context.filesDir, PENDING_KEY_FILE).takeIf(File::isFile)?.readText(Charsets.UTF_8)?.let(::decodeKey)

    fun deletePendingMasterKey(context: Context) {
        File(context.filesDir, PENDING_KEY_FILE).delete()
    }

    @Throws(IOException::class)
    private fun loadPreviousMasterKey(context: Context): ByteArray? =
        File(context.filesDir, PREVIOUS_KEY_FILE).takeIf(File::isFile)?.readText(Charsets.UTF_8)?.let(::decodeKey)

    /**
     * Throws IllegalArgumentException without a pending key and IllegalStateException if the swap
     * fails; after a successful rename the pending file, the previous file and every category key
     * file are removed.
     */
    @Throws(IOException::class)
    fun promotePendingMasterKey(context: Context) {
        val pending = File(context.filesDir, PENDING_KEY_FILE)
        require(pending.isFile) { "No pending encryption key." }
        val live = File(context.filesDir, MASTER_KEY_FILE)
        val temp = File(context.filesDir, "$MASTER_KEY_FILE.tmp")
        if (live.isFile) live.copyTo(File(context.filesDir, PREVIOUS_KEY_FILE), overwrite = true)
        pending.copyTo(temp, overwrite = true)
        // live is removed first so that the rename has a free target.
        check(!live.exists() || live.delete()) { "Cannot replace encryption key." }
        check(temp.renameTo(live)) { "Cannot promote encryption key." }
        pending.delete()
        File(context.filesDir, PREVIOUS_KEY_FILE).delete()
        context.filesDir.listFiles()?.filter {
            it.name.startsWith("category-key-") && it.name.endsWith(".key")
        }?.forEach(File::delete)
    }

    /**
     * Stops with IllegalStateException at the first file that cannot be deleted, leaving earlier
     * deletions in place; an unlistable directory deletes nothing.
     */
    fun deleteAllKeys(context: Context) {
        context.filesDir.listFiles()?.filter {
            it.name == MASTER_KEY_FILE ||
                it.name == PENDING_KEY_FILE ||
                it.name == PREVIOUS_KEY_FILE ||
                it.name == "$MASTER_KEY_FILE.tmp" ||
                (it.name.startsWith("category-key-") && it.name.endsWith(".key"))
        }?.forEach {
            check(it.delete()) { "Cannot delete local encryption key." }
        }
    }

    private fun sha256(value: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(utf8))

    // Category key files are named after the SHA-256 of the normalized category name.
    private fun categoryKeyFileName(category: String): String =
        "category-key-" + sha256(category.trim().lowercase(Locale.ROOT)).toHex() + ".key"

    /**
     * Masking yields two lowercase hex digits per byte, so byte -1 becomes "ff" and a SHA-256
     * digest becomes 64 characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The URL-safe alphabet without padding or line breaks keeps the output on one line using -
     * and _ instead of + and /.
     */
    private fun encodeBase64Url(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Uses the same flags as encoding; malformed input throws IllegalArgumentException, which
     * inspect catches.
     */
    private fun decodeBase64Url(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
