/*
 * Turns a string into a QR code bitmap. Its UTF-8 bytes are packed in byte mode into 80 data
 * codewords, 20 Reed-Solomon codewords are appended, and the 100 codewords are laid out on a
 * 33-module grid. The grid lives in two shared arrays, which encode reallocates on each call.
 * Order matters: fixed patterns are reserved before placeData so it skips them, and addFormatBits
 * runs last to fill the reserved format cells.
 */
package com.zalroria.newnote

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

object QrCodeEncoder {
    private const val SIZE = 33
    /**
     * Dark state of each module, indexed [x][y]; rendering reads it.
     */
    private var modules = Array(SIZE) { BooleanArray(SIZE) }
    /**
     * True for cells held by fixed patterns, which placeData must leave alone.
     */
    private var function = Array(SIZE) { BooleanArray(SIZE) }

    fun encode(text: String): Bitmap {
        val data = text.toByteArray(Charsets.UTF_8)
        // 78 bytes is the most that fits: 4 mode bits + 8 count bits + 78 × 8 = 636 bits, within
        // 80 × 8 = 640.
        require(data.size <= 78) { "Key is too long for QR encoding." }

        val bits = mutableListOf<Int>()
        fun appendBits(value: Int, length: Int) {
            for (bit in length - 1 downTo 0) bits += (value shr bit) and 1
        }
        // Byte mode indicator, then the character count.
        appendBits(0x4, 4)
        appendBits(data.size, 8)
        data.forEach { appendBits(it.toInt() and 0xFF, 8) }
        // Terminator of up to four zero bits, cut short at 640.
        repeat(4) { if (bits.size < 640) bits += 0 }
        while (bits.size % 8 != 0) bits += 0
        val payload = mutableListOf<Int>()
        // Packs each 8-bit group MSB first; for "abc", 36 header and data bits plus 4 terminator
        // bits give 5 codewords.
        bits.chunked(8).forEach { byte -> payload += byte.fold(0) { acc, bit -> (acc shl 1) or bit } }
        // Fill the remaining capacity with alternating pad bytes.
        var pad = 0xEC
        // Pads to 80 codewords, so "abc" gets 75 pad bytes: EC, 11, EC, ...
        while (payload.size < 80) {
            payload += pad
            pad = if (pad == 0xEC) 0x11 else 0xEC
        }
        val codewords = payload + errorCorrection(payload, 20)

        modules = Array(SIZE) { BooleanArray(SIZE) }
        function = Array(SIZE) { BooleanArray(SIZE) }
        buildFunctionPatterns()
        placeData(codewords)
        // Mask 0 must match the mask applied in placeData.
        addFormatBits(0)

        val scale = 6
        val quiet = 4
        // 41 modules per side with the quiet zone, so the bitmap is 41 × 6 = 246 pixels square.
        val output = SIZE + quiet * 2
        val pixels = IntArray(output * scale * output * scale)
        for (y in 0 until output * scale) {
            for (x in 0 until output * scale) {
                val dx = x / scale - quiet
                val dy = y / scale - quiet
                val dark = dx in 0 until SIZE && dy in 0 until SIZE && modules[dx][dy]
                pixels[y * output * scale + x] = if (dark) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(output * scale, output * scale, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, output * scale, 0, 0, output * scale, output * scale)
        }
    }

    private fun buildFunctionPatterns() {
        finder(0, 0); finder(SIZE - 7, 0); finder(0, SIZE - 7)
        for (i in 8 until SIZE - 8) {
            // Timing patterns along row 6 and column 6, dark at even indices.
            setFunction(i, 6, i % 2 == 0); setFunction(6, i, i % 2 == 0)
        }
        alignment(SIZE - 7, SIZE - 7)
        // Reserve the format information areas.
        for (i in 0 until 15) {
            // Maps format bit i to a cell beside the top-left finder, stepping over the timing
            // cells; addFormatBits must use the same mapping.
            val first = when {
                i < 6 -> 8 to i
                i == 6 -> 8 to 7
                i == 7 -> 8 to 8
                i == 8 -> 7 to 8
                else -> 14 - i to 8
            }
            setFunction(first.first, first.second, false)
            // Second copy: bits 0–7 run left along row 8 from the right edge, bits 8–14 down
            // column 8 from y = 26 to 32.
            if (i < 8) setFunction(SIZE - 1 - i, 8, false) else setFunction(8, SIZE - 15 + i, false)
        }
        setFunction(8, SIZE - 8, true)
    }

    private fun finder(left: Int, top: Int) {
        // Covers the 7×7 pattern plus a light one-module separator, clipped at the grid edge.
        for (y in -1..7) for (x in -1..7) {
            val px = left + x; val py = top + y
            if (px in 0 until SIZE && py in 0 until SIZE) {
                val inside = x in 0..6 && y in 0..6
                val ring = x == 0 || x == 6 || y == 0 || y == 6
                val core = x in 2..4 && y in 2..4
                setFunction(px, py, inside && (ring || core))
            }
        }
    }

    private fun alignment(centerX: Int, centerY: Int) {
        for (dy in -2..2) for (dx in -2..2) {
            val distance = maxOf(abs(dx), abs(dy))
            // Distances 0 and 2 are dark and distance 1 is light.
            setFunction(centerX + dx, centerY + dy, distance != 1)
        }
    }

    private fun setFunction(x: Int, y: Int, dark: Boolean) {
        modules[x][y] = dark
        function[x][y] = true
    }

    // Zigzag placement in column pairs, applying mask pattern 0.
    private fun placeData(codewords: List<Int>) {
        var bit = 0
        var right = SIZE - 1
        while (right >= 1) {
            // Column 6 holds the vertical timing pattern, so this pair shifts to columns 5 and 4.
            if (right == 6) right--
            val upward = ((right + 1) and 2) == 0
            for (vertical in 0 until SIZE) {
                val y = if (upward) SIZE - 1 - vertical else vertical
                for (x in right downTo right - 1) {
                    if (function[x][y]) continue
                    // Takes bits MSB first from codeword bit / 8; cells past the 800 codeword bits
                    // start light.
                    var dark = bit < codewords.size * 8 &&
                        ((codewords[bit ushr 3] shr (7 - (bit and 7))) and 1) != 0
                    if (((x + y) and 1) == 0) dark = !dark
                    modules[x][y] = dark
                    bit++
                }
            }
            right -= 2
        }
    }

    // Error correction level bits plus mask, BCH-encoded and XOR-masked.
    private fun addFormatBits(mask: Int) {
        // Level bits 01 and the 3-bit mask, shifted left to leave room for 10 check bits.
        var value = ((mask or 8) shl 10)
        var rem = value
        // Division by the generator 0x537 leaves the 10-bit BCH remainder.
        for (i in 14 downTo 10) if ((rem ushr i) and 1 == 1) rem = rem xor (0x537 shl (i - 10))
        value = (value or rem) xor 0x5412
        for (i in 0 until 15) {
            val dark = ((value ushr i) and 1) != 0
            val first = when {
                i < 6 -> 8 to i
                i == 6 -> 8 to 7
                i == 7 -> 8 to 8
                i == 8 -> 7 to 8
                else -> 14 - i to 8
            }
            modules[first.first][first.second] = dark
            if (i < 8) modules[SIZE - 1 - i][8] = dark else modules[8][SIZE - 15 + i] = dark
        }
        modules[8][SIZE - 8] = true
    }

    // Reed-Solomon remainder over GF(256).
    private fun errorCorrection(data: List<Int>, degree: Int): List<Int> {
        // Builds the generator as the product of (x − 2^i) for i in 0 until degree, highest
        // coefficient first.
        var generator = listOf(1)
        var root = 1
        repeat(degree) {
            val next = MutableList(generator.size + 1) { 0 }
            generator.indices.forEach { i ->
                next[i] = next[i] xor generator[i]
                next[i + 1] = next[i + 1] xor multiply(generator[i], root)
            }
            root = multiply(root, 2)
            generator = next
        }
        val result = MutableList(degree) { 0 }
        // Shift-register division: each byte XORs the leading term, the register shifts, and the
        // scaled generator is added; the remainder is left in the register.
        data.forEach { byte ->
            val factor = byte xor result[0]
            repeat(degree - 1) { result[it] = result[it + 1] }
            result[degree - 1] = 0
            for (i in 0 until degree) result[i] = result[i] xor multiply(generator[i + 1], factor)
        }
        return result
    }

    /**
     * Shift-and-add GF(256) product, reduced by 0x11D when bit 8 appears; multiply(0x80, 2) =
     * 0x100 xor 0x11D = 0x1D.
     */
    private fun multiply(a: Int, b: Int): Int {
        var x = a
        var y = b
        var z = 0
        while (y != 0) {
            if (y and 1 != 0) z = z xor x
            y = y shr 1
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        return z
    }
}
