package com.raldarel.ime.translator

/**
 * Indic script transliteration for the IndicTrans2 IME pipeline.
 *
 * • Devanagari (hin_Deva, npi_Deva, mar_Deva) and eng_Latn: returned unchanged.
 *
 * • Non-Devanagari Indic (ben, guj, pan, kan, tel, tam, mal, ory, asm):
 *   → toDevanagari converts to Devanagari by a unicode block offset.
 *   → fromDevanagari converts back to the script by the same offset.
 *
 * Kannada and Gujarati have a few characters with special handling.
 * Unknown scripts pass through unchanged.
 */
object IndicScript {

    // Offset of each script's Unicode block from the Devanagari block (U+0900)
    private fun blockOffset(lang: String): Int = when (lang) {
        "guj_Gujr" -> 0x0180
        "pan_Guru" -> 0x0100
        "ben_Beng", "asm_Beng" -> 0x0080
        "ory_Orya" -> 0x0200
        "tam_Taml" -> 0x0280
        "tel_Telu" -> 0x0300
        "kan_Knda" -> 0x0380
        "mal_Mlym" -> 0x0400
        else -> 0
    }

    /**
     * Convert any Indic chars in [text] from [srcLang] to Devanagari.
     * Devanagari source codes are returned unchanged.
     */
    fun toDevanagari(text: String, srcLang: String): String {
        if (srcLang == "npi_Deva" || srcLang == "hin_Deva" ||
            srcLang == "mar_Deva" || srcLang == "eng_Latn") return text

        // Zero doubles as the unknown-script marker, so unmapped codes come back unchanged.
        val base = blockOffset(srcLang)
        if (base == 0) return text  // unknown script, pass through
        // The source block spans 128 codepoints: for kan_Knda, 0x0C80..0x0CFF, which subtracting
        // 0x0380 maps onto 0x0900..0x097F.
        val dStart = 0x0900 + base
        val dEnd   = dStart + 127

        val sb = StringBuilder(text.length)
        // Iterates UTF-16 units; every mapped block lies in the BMP, so no surrogate handling is
        // needed.
        for (ch in text) {
            if (ch.code in dStart..dEnd) {
                // These Kannada codepoints are written as fixed Devanagari or Vedic sequences
                // instead of being shifted.
                if (srcLang == "kan_Knda") {
                    // Kannada characters without a plain offset equivalent
                    when (ch) {
                        '\u0CDC' -> sb.append("\u0936\u094D\u0930\u0940") // -> श्री
                        '\u0CDD' -> sb.append("\u0928\u094D") // -> न्
                        '\u0CDE' -> sb.append('\u0934') // -> ऴ
                        '\u0CF1' -> sb.append('\u1CF5') // JIHVAMULIYA -> Vedic JIHVAMULIYA
                        '\u0CF2' -> sb.append('\u1CF6') // UPADHMANIYA -> Vedic UPADHMANIYA
                        else     -> sb.append((ch.code - base).toChar())
                    }
                } else {
                    sb.append((ch.code - base).toChar())
                }
            } else {
                // Latin, digits, punctuation and other scripts are copied as they are.
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Convert Devanagari chars in [text] back to [tgtLang] Indic script.
     * Returns text unchanged if tgtLang is Devanagari or an unknown script.
     */
    fun fromDevanagari(text: String, tgtLang: String): String {
        if (tgtLang == "npi_Deva" || tgtLang == "hin_Deva" ||
            tgtLang == "mar_Deva" || tgtLang == "eng_Latn") return text

        val base = blockOffset(tgtLang)
        if (base == 0) return text

        val sb = StringBuilder(text.length)
        for (ch in text) {
            // Only the Devanagari block is shifted; the Vedic U+1CF5/U+1CF6 produced for Kannada
            // lie outside it and stay as they are.
            if (ch.code in 0x0900..0x097F) {
                // Gujarati characters without a plain offset equivalent
                if (tgtLang == "guj_Gujr") {
                    // A plain shift of U+0958 would give U+0AD8; these letters are instead written
                    // as a Gujarati base letter plus nukta, and the listed letters, vowel signs
                    // and dandas stay in Devanagari.
                    when (ch) {
                        // Kept as Devanagari
                        '\u090E', '\u0912', '\u0946', '\u094A', '\u0964', '\u0965' -> sb.append(ch)
                        // Nukta letters: Gujarati base letter followed by a Nukta (U+0ABC)
                        '\u0929' -> sb.append("\u0AA8\u0ABC")
                        '\u0931' -> sb.append("\u0AB0\u0ABC")
                        '\u0934' -> sb.append("\u0AB3\u0ABC")
                        '\u0958' -> sb.append("\u0A95\u0ABC")
                        '\u0959' -> sb.append("\u0A96\u0ABC")
                        '\u095A' -> sb.append("\u0A97\u0ABC")
                        '\u095B' -> sb.append("\u0A9C\u0ABC")
                        '\u095C' -> sb.append("\u0AA1\u0ABC")
                        '\u095D' -> sb.append("\u0AA2\u0ABC")
                        '\u095E' -> sb.append("\u0AAB\u0ABC")
                        '\u095F' -> sb.append("\u0AAF\u0ABC")
                        else -> sb.append((ch.code + base).toChar())
                    }
                } else {
                    // Direct unicode offset mapping for all other Devanagari-based Indic scripts
                    sb.append((ch.code + base).toChar())
                }
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }
}
