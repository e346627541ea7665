package com.raldarel.ime.voice

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * Text frontend for Kannada: normalizes text, splits it into chunks and maps
 * characters to token IDs (see [toTokenIds]).
 *
 * Bare Latin words are replaced with their pronunciation from an optional
 * word->pronunciation lexicon (plain or gzip'd TSV).
 */
class KannadaTextFrontend(
    symbols: List<String>,
    private val addBlank: Boolean,
    lexiconStream: InputStream? = null,
) {
    /**
     * IDs are list positions, and for a duplicated symbol the last index wins.
     */
    private val symbolToId: Map<String, Int> =
        symbols.withIndex().associate { (i, s) -> s to i }
    private val knownChars: Set<Char> =
        symbols.filter { it.startsWith("c:") && it.length == 3 }.map { it[2] }.toSet()

    private val lexicon: Map<String, String> = lexiconStream?.use { loadLexicon(it) } ?: emptyMap()

    /**
     * Normalize raw text: NFC, strip invisible characters, substitute Latin
     * words from the lexicon, and map everything else onto known symbols.
     */
    fun normalize(raw: String): String {
        // Strip invisible format characters (ZWSP, BOM, WJ, SHY, ZWNJ, ZWJ).
        var s = Normalizer.normalize(raw, Normalizer.Form.NFC).replace(INVISIBLE_RE, "")
        // Replace the sequence U+0CC2 U+0CD5 with U+0CCB.
        s = s.replace("\u0CC2\u0CD5", "\u0CCB")
        // Replace bare Latin words via the word->pronunciation lexicon
        // when available (no-op otherwise).
        if (lexicon.isNotEmpty() && LATIN_WORD_RE.containsMatchIn(s)) {
            s = LATIN_WORD_RE.replace(s) { m ->
                lexicon[m.value.lowercase(Locale.ROOT)] ?: m.value
            }
        }

        val out = StringBuilder(s.length)
        for (c in s) {
            // Any character that maps to no known symbol becomes a space, and runs of spaces are
            // collapsed below.
            when {
                knownChars.contains(c) -> out.append(c)
                // Pause-like marks become a comma only if the symbol set has one; otherwise they
                // fall through to a space.
                c in PAUSE_LIKE && knownChars.contains(',') -> out.append(',')
                c == '\u0964' && knownChars.contains('.') -> out.append('.')
                c.isWhitespace() -> out.append(' ')
                else -> out.append(' ')
            }
        }

        return MULTI_SPACE_RE.replace(out.toString().trim(), " ")
    }

    /** Split an utterance into <=250-character chunks, preferring comma then space boundaries. */
    fun chunks(norm: String): List<String> {
        if (norm.isBlank()) return emptyList()
        // The lookbehind keeps the sentence-ending mark on its sentence and consumes only the
        // whitespace after it.
        val sentences = norm.split(SENTENCE_END_RE)
        val out = mutableListOf<String>()
        for (sent in sentences) {
            var t = sent.trim()
            while (t.length > MAX_CHUNK) {
                // lastIndexOf searches backward from index 249, so a head is never longer than 250
                // characters.
                var cut = t.lastIndexOf(',', MAX_CHUNK - 1)
                // A comma stays with the head by cutting just after it. A hit at index 0 counts as
                // no match, so the space search runs instead.
                cut = if (cut > 0) cut + 1 else t.lastIndexOf(' ', MAX_CHUNK - 1)
                // With no usable comma or space, the text is hard-cut at 250, which can split a
                // word.
                if (cut <= 0) cut = MAX_CHUNK
                val head = t.substring(0, cut).trim()
                if (head.isNotEmpty()) out.add(head)
                t = t.substring(cut).trim()
            }
            if (t.isNotEmpty()) out.add(t)
        }
        // Chunks made only of punctuation or spaces are dropped because they contain no letter.
        return out.filter { it.any { c -> c.isLetter() } }
    }

    /** Text -> token IDs, with blank interleaving when enabled. */
    fun toTokenIds(chunk: String): LongArray {
        val base = LongArray(chunk.length) { i ->
            (symbolToId["c:${chunk[i]}"] ?: 1).toLong()  // unknown characters map to id 1
        }
        if (!addBlank) return base
        // Blank interleaving yields 2n+1 slots, and the even slots keep LongArray's default 0. For
        // example, [5, 7] becomes [0, 5, 0, 7, 0].
        val interleaved = LongArray(base.size * 2 + 1)
        for (i in base.indices) interleaved[i * 2 + 1] = base[i]
        return interleaved
    }

    companion object {
        private const val MAX_CHUNK = 250
        private val SENTENCE_END_RE = Regex("(?<=[।?!.])\\s+")
        private val MULTI_SPACE_RE = Regex("\\s+")
        private val LATIN_WORD_RE = Regex("[A-Za-z]+")
        private val INVISIBLE_RE = Regex("[\u200B\uFEFF\u2060\u00AD\u200C\u200D]")
        private val PAUSE_LIKE = setOf(
            '\u2014', '\u2013', '\u2015', ';', ':', '(', ')', '[', ']', '{', '}', '/',
        )

        private fun loadLexicon(raw: InputStream): Map<String, String> {
            val map = HashMap<String, String>(8192)
            BufferedReader(
                InputStreamReader(
                    rawStream(raw), Charsets.UTF_8,
                ),
            ).useLines { lines ->
                for (line in lines) {
                    if (line.isEmpty() || line.startsWith("#")) continue
                    val t1 = line.indexOf('\t')
                    // Lines with no tab, or with an empty word before the tab, are skipped.
                    if (t1 <= 0) continue
                    val t2 = line.indexOf('\t', t1 + 1)
                    // Keys are lowercased with the same locale as the lookup in normalize, so
                    // matching ignores case.
                    val word = line.substring(0, t1).lowercase(Locale.ROOT)
                    // Only the second column is used, and any further tab-separated columns are
                    // ignored.
                    val pron = if (t2 > t1) line.substring(t1 + 1, t2) else line.substring(t1 + 1)
                    if (pron.isNotEmpty()) map[word] = pron
                }
            }
            return map
        }

        private fun rawStream(input: InputStream): InputStream {
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
            // Mark and reset let the magic check peek without consuming bytes. An empty stream
            // reads -1 and is treated as plain.
            buffered.mark(2)
            val b1 = buffered.read()
            val b2 = buffered.read()
            buffered.reset()
            // gzip magic 1f 8b -> decompress; anything else is treated as plain TSV.
            return if (b1 == 0x1F && b2 == 0x8B) GZIPInputStream(buffered) else buffered
        }
    }
}
