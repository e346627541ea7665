package com.raldarel.ime.translator

import android.util.JsonReader
import android.util.JsonToken
import java.io.File

/**
 * BPE tokenizer loaded from a tokenizer.json file.
 *
 *   1. Added tokens are matched greedily in the input and emitted as their ids;
 *      the text between them is BPE-encoded with a SentencePiece ▁ prefix per word.
 *   2. BPE on each word applies the merges from the tokenizer.json model by rank.
 */
class BpeTokenizer(
    private val addedTokens: List<AddedToken>,   // sorted by matchText length DESC (greedy)
    private val vocab: HashMap<String, Int>,     // token string → id
    private val merges: HashMap<String, Int>,    // "tokenA\u0000tokenB" → merge rank
    private val unkId: Int
) {

    /**
     * matchText already includes the trailing space for rstrip tokens, so it is exactly the text
     * consumed from the input on a match.
     */
    data class AddedToken(val matchText: String, val id: Int)

    /**
     * Encode [text] (already IndicProcessor-preprocessed) to token ids.
     * The result includes [eosId] appended at the end.
     */
    fun encode(text: String, eosId: Int): IntArray {
        val out = ArrayList<Int>(32)
        var pos = 0
        /**
         * segStart marks where pending plain text begins; text from segStart up to pos has not
         * been emitted yet.
         */
        var segStart = 0

        // Scan for added tokens; text between them is BPE-encoded
        while (pos < text.length) {
            var atAdded: AddedToken? = null
            // Because addedTokens is sorted longest first, the first hit is the longest added
            // token starting at pos.
            for (at in addedTokens) {
                if (text.startsWith(at.matchText, pos)) {
                    atAdded = at; break
                }
            }
            if (atAdded != null) {
                // Pending plain text is flushed before the added token so ids stay in input order.
                if (pos > segStart) encodeTextChunk(text.substring(segStart, pos), out)
                out.add(atAdded.id)
                pos += atAdded.matchText.length
                segStart = pos
            } else {
                // Advances one UTF-16 unit, so every position is tested against every added token.
                pos++
            }
        }
        if (segStart < text.length) encodeTextChunk(text.substring(segStart), out)
        /**
         * eosId is appended unconditionally; an empty text encodes to just [eosId].
         */
        out.add(eosId)
        return out.toIntArray()
    }

    // ------------------------------------------------------------------ //

    private fun encodeTextChunk(chunk: String, out: MutableList<Int>) {
        // Trim the end, collapse spaces, ▁-prefix each word, BPE each.
        val normalized = chunk.trimEnd().replace(Regex(" {2,}"), " ")
        if (normalized.isEmpty()) return

        // Leading spaces survive trimEnd and yield empty first words, which are skipped below.
        // Only spaces separate words; tabs and newlines stay inside a word.
        val words = normalized.split(' ')
        for (word in words) {
            if (word.isEmpty()) continue
            // Each word is prepended with the SentencePiece space marker ▁ and BPE-encoded.
            val bpeWords = bpe("▁$word")
            for (tok in bpeWords) {
                // Pieces missing from vocab become unkId.
                out.add(vocab[tok] ?: unkId)
            }
        }
    }

    /**
     * BPE algorithm: start with individual Unicode codepoints, then repeatedly
     * merge the pair with the lowest rank.
     */
    private fun bpe(word: String): List<String> {
        // Split into individual Unicode characters (handles multi-unit surrogate pairs)
        val symbols = ArrayList<String>(word.length)
        var i = 0
        while (i < word.length) {
            val cp = word.codePointAt(i)
            val len = Character.charCount(cp)
            symbols.add(word.substring(i, i + len))
            i += len
        }
        // A single codepoint has no pair to merge.
        if (symbols.size <= 1) return symbols

        while (symbols.size > 1) {
            // Find the pair with the lowest merge rank
            var bestRank = Int.MAX_VALUE
            var bestA = ""
            var bestB = ""
            for (j in 0 until symbols.size - 1) {
                val key = "${symbols[j]}\u0000${symbols[j + 1]}"
                val rank = merges[key]
                if (rank != null && rank < bestRank) {
                    bestRank = rank
                    bestA = symbols[j]
                    bestB = symbols[j + 1]
                }
            }
            // No adjacent pair has a merge, so the remaining symbols are final.
            if (bestRank == Int.MAX_VALUE) break

            val merged = ArrayList<String>(symbols.size)
            var j = 0
            while (j < symbols.size) {
                // Every non-overlapping occurrence of the best pair is merged left to right: with
                // a+a ranked, [a, a, a] becomes [aa, a]. Each pass shrinks symbols by at least
                // one, so the outer loop ends.
                if (j < symbols.size - 1 && symbols[j] == bestA && symbols[j + 1] == bestB) {
                    merged.add(bestA + bestB)
                    j += 2
                } else {
                    merged.add(symbols[j])
                    j++
                }
            }
            symbols.clear()
            symbols.addAll(merged)
        }
        return symbols
    }

    // ------------------------------------------------------------------ //

    companion object {
        /**
         * Load the tokenizer from the source tokenizer.json.
         * Streams the file with a JsonReader.
         * The vocab HashMap is kept alive for the encoder's lifetime.
         */
        fun loadSource(file: File, unkId: Int): BpeTokenizer {
            val addedTokens = ArrayList<AddedToken>()
            val vocab = HashMap<String, Int>(140_000)
            val merges = HashMap<String, Int>(260_000)

            JsonReader(file.bufferedReader(bufferSize = 65536)).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "added_tokens" -> {
                            r.beginArray()
                            while (r.hasNext()) {
                                var content = ""
                                var tid = -1
                                var rstrip = false
                                r.beginObject()
                                while (r.hasNext()) when (r.nextName()) {
                                    "content" -> content = r.nextString()
                                    "id"      -> tid = r.nextInt()
                                    "rstrip"  -> rstrip = r.nextBoolean()
                                    else      -> r.skipValue()
                                }
                                r.endObject()
                                // Entries lacking an id or content are dropped.
                                if (tid >= 0 && content.isNotEmpty()) {
                                    // rstrip=True → match text is "<TAG> "
                                    addedTokens.add(AddedToken(if (rstrip) "$content " else content, tid))
                                }
                            }
                            r.endArray()
                        }
                        "model" -> {
                            r.beginObject()
                            while (r.hasNext()) {
                                when (r.nextName()) {
                                    "vocab" -> {
                                        r.beginObject()
                                        // A repeated token keeps the id seen last.
                                        while (r.hasNext()) vocab[r.nextName()] = r.nextInt()
                                        r.endObject()
                                    }
                                    "merges" -> {
                                        r.beginArray()
                                        // Rank is the index among accepted merges, so earlier
                                        // entries win; skipped strings take no rank.
                                        var rank = 0
                                        while (r.hasNext()) {
                                            if (r.peek() == JsonToken.BEGIN_ARRAY) {
                                                // Pair form: ["a", "b"]
                                                r.beginArray()
                                                val a = r.nextString()
                                                val b = r.nextString()
                                                // Only the first two elements form the pair.
                                                while (r.hasNext()) r.skipValue() // consume extra elements
                                                r.endArray()
                                                merges["$a\u0000$b"] = rank++
                                            } else {
                                                // String form: "a b"
                                                val s = r.nextString()
                                                // Splits at the first space: "a b c" gives the pair
                                                // "a" and "b c". A missing or leading space skips
                                                // the entry.
                                                val sp = s.indexOf(' ')
                                                if (sp > 0) {
                                                    merges["${s.substring(0, sp)}\u0000${s.substring(sp + 1)}"] = rank++
                                                }
                                            }
                                        }
                                        r.endArray()
                                    }
                                    else -> r.skipValue()
                                }
                            }
                            r.endObject()
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
            }

            // Longest match first so e.g. "<s>" doesn't shadow "<s> " or "</s>"
            if (addedTokens.size > 1) addedTokens.sortByDescending { it.matchText.length }
            return BpeTokenizer(addedTokens, vocab, merges, unkId)
        }

        /**
         * Load the id → token table from the target tokenizer.json, without keeping
         * the merges in memory. The array has at least 131072 slots; ids outside it are skipped.
         * Callers look up tokens by id.
         */
        fun loadTargetVocab(file: File, tgtDictSize: Int): Array<String?> {
            // The table never has fewer than 131072 slots, even when tgtDictSize is smaller.
            val safeSize = maxOf(tgtDictSize, 131072)
            val idToToken = arrayOfNulls<String>(safeSize)
            JsonReader(file.bufferedReader(bufferSize = 65536)).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    // Only model.vocab is read; ids of added_tokens stay null unless they also
                    // appear in that vocab.
                    if (r.nextName() == "model") {
                        r.beginObject()
                        while (r.hasNext()) {
                            if (r.nextName() == "vocab") {
                                r.beginObject()
                                while (r.hasNext()) {
                                    val tok = r.nextName()
                                    val id  = r.nextInt()
                                    // Ids outside the array, including negatives, are dropped; ids
                                    // never seen remain null.
                                    if (id in idToToken.indices) idToToken[id] = tok
                                }
                                r.endObject()
                            } else r.skipValue()
                        }
                        r.endObject()
                    } else r.skipValue()
                }
                r.endObject()
            }
            return idToToken
        }
    }
}
