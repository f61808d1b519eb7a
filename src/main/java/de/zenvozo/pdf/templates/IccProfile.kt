package de.zenvozo.pdf.templates

import java.io.ByteArrayOutputStream
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Embedded ICC color profile. Builds a deterministic, complete matrix-RGB sRGB ICC profile.
 */
object IccProfile {
    const val DESCRIPTION = "sRGB IEC61966-2.1"

    private val D65 = doubleArrayOf(0.9505, 1.0000, 1.0890)   // white point (XYZ)
    private val D50 = doubleArrayOf(0.9642, 1.0000, 0.8249)   // PCS illuminant (XYZ)

    // sRGB primaries as CIE XYZ (D50-adapted).
    private val RED = doubleArrayOf(0.4360, 0.2225, 0.0139)
    private val GREEN = doubleArrayOf(0.3851, 0.7169, 0.0971)
    private val BLUE = doubleArrayOf(0.1431, 0.0606, 0.7141)

    // ---- binary helpers ----
    private class Buf {
        val out = ByteArrayOutputStream()
        fun u8(v: Int) { out.write(v and 0xFF) }
        fun u16(v: Int) { u8((v ushr 8) and 0xFF); u8(v and 0xFF) }
        fun u32(v: Long) {
            u8(((v ushr 24) and 0xFF).toInt()); u8(((v ushr 16) and 0xFF).toInt())
            u8(((v ushr 8) and 0xFF).toInt()); u8((v and 0xFF).toInt())
        }
        fun sig(s: String) { require(s.length == 4); for (c in s) u8(c.code) }
        // Fixed-point 16.16: 1.0 becomes 0x00010000. Masking to 32 bits stores negative values in
        // two's complement.
        fun s15f16(v: Double) { u32((v * 65536.0).roundToLong() and 0xFFFFFFFFL) }
        fun zeros(n: Int) { repeat(n) { u8(0) } }
        fun bytes(): ByteArray = out.toByteArray()
    }

    private fun xyz(v: DoubleArray): ByteArray {
        val b = Buf()
        b.sig("XYZ "); b.zeros(4)
        for (c in v) b.s15f16(c)
        return b.bytes()
    }

    private fun desc(text: String): ByteArray {
        val b = Buf()
        val ascii = text.toByteArray(Charsets.US_ASCII)
        // The count includes the trailing zero byte, so "sRGB" gives 5.
        b.sig("desc"); b.zeros(4); b.u32((ascii.size + 1).toLong())
        for (x in ascii) b.u8(x.toInt()); b.u8(0)   // ascii count + terminator
        b.u32(0); b.u32(0)                          // unicode lang code, unicode count
        // The scriptcode part is a fixed 70 bytes even when unused.
        b.u16(0); b.u8(0); b.zeros(67)              // scriptcode code, count, 67-byte buffer
        return b.bytes()
    }

    private fun text(text: String): ByteArray {
        val b = Buf()
        b.sig("text"); b.zeros(4)
        for (c in text.toByteArray(Charsets.US_ASCII)) b.u8(c.toInt()); b.u8(0)
        return b.bytes()
    }

    /** N-entry lookup curve of the sRGB transfer function (linear toe, 2.4 power), scaled to 16-bit and clamped to 0..65535. */
    fun srgbCurve(n: Int = 1024): IntArray = IntArray(n) { i ->
        val x = i.toDouble() / (n - 1)
        val y = if (x <= 0.04045) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)
        (y * 65535.0).roundToInt().coerceIn(0, 65535)
    }

    private fun curv(points: IntArray): ByteArray {
        val b = Buf()
        b.sig("curv"); b.zeros(4)
        b.u32(points.size.toLong())
        for (p in points) b.u16(p)
        return b.bytes()
    }

    /** Build the complete ICC profile bytes. */
    fun srgb(year: Int = 2026, month: Int = 1, day: Int = 1, hour: Int = 0, minute: Int = 0, second: Int = 0): ByteArray {
        // One TRC curve shared by all three channels (referenced multiple times in the tag table).
        val trcData = curv(srgbCurve())
        // Nine table entries but seven data blocks: rTRC, gTRC and bTRC all point at the single
        // "TRC" block.
        val tagOrder = listOf("desc", "cprt", "wtpt", "rXYZ", "gXYZ", "bXYZ", "rTRC", "gTRC", "bTRC")
        val tagData = linkedMapOf(
            "desc" to desc(DESCRIPTION),
            "cprt" to text("No copyright, use freely"),
            "wtpt" to xyz(D65),
            "rXYZ" to xyz(RED),
            "gXYZ" to xyz(GREEN),
            "bXYZ" to xyz(BLUE),
            "TRC" to trcData
        )

        val headerSize = 128
        // 4-byte count plus 12 bytes per entry: 4 + 9 × 12 = 112, so data starts at 240.
        val tagTableSize = 4 + tagOrder.size * 12
        val dataStart = headerSize + tagTableSize
        var cursor = dataStart
        val offsets = HashMap<String, Int>()
        val dataBuf = Buf()
        for ((sig, data) in tagData) {
            // Every tag block must start on a 4-byte boundary; padding goes into dataBuf so that
            // cursor stays equal to the file offset.
            while (cursor % 4 != 0) { dataBuf.u8(0); cursor++ }
            offsets[sig] = cursor
            dataBuf.out.write(data)
            cursor += data.size
        }
        // The total size is padded to a multiple of 4 as well.
        while (cursor % 4 != 0) { dataBuf.u8(0); cursor++ }
        val profileSize = cursor

        // Header (128 bytes)
        val h = Buf()
        h.u32(profileSize.toLong())          // 0  profile size
        h.zeros(4)                            // 4  preferred CMM type (null)
        h.u32(0x02100000L)                    // 8  version 2.1.0
        h.sig("mntr")                        // 12 device class: display
        h.sig("RGB ")                        // 16 data color space
        h.sig("XYZ ")                        // 20 PCS
        // Six 16-bit fields fill 12 bytes. Fixed default arguments make the output identical on
        // every call.
        h.u16(year); h.u16(month); h.u16(day)            // 24..36 creation date/time
        h.u16(hour); h.u16(minute); h.u16(second)
        h.sig("acsp")                        // 36 profile file signature
        h.zeros(4)                            // 40 platform signature (null)
        h.u32(0)                              // 44 flags
        h.zeros(4)                            // 48 device manufacturer
        h.zeros(4)                            // 52 device model
        h.zeros(8)                            // 56 device attributes
        h.u32(0)                              // 64 rendering intent: perceptual
        for (d in D50) h.s15f16(d)           // 68.. PCS illuminant (D50)
        h.zeros(4)                            // 80 creator signature
        h.zeros(44)                           // 84..128 profile ID (zeros) + reserved

        // Tag table
        val tbl = Buf()
        tbl.u32(tagOrder.size.toLong())
        for (sig in tagOrder) {
            // Any name ending in TRC uses the offset and size of the shared curve.
            val baseSig = if (sig.endsWith("TRC")) "TRC" else sig
            tbl.sig(sig)
            tbl.u32(offsets.getValue(baseSig).toLong())
            tbl.u32(tagData.getValue(baseSig).size.toLong())
        }

        val full = Buf()
        full.out.write(h.bytes()); full.out.write(tbl.bytes()); full.out.write(dataBuf.bytes())
        val profile = full.bytes()
        // Guards against drift between the 128-byte header, the table and the padded data layout.
        check(profile.size == profileSize) { "ICC size mismatch" }
        return profile
    }
}
