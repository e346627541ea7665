/*
 * Loads a hand-written tokenizer JSON through BpeTokenizer and checks encoding, with added tokens,
 * merges and unknown characters, and the id-ordered target vocabulary read from the same file.
 */
package com.raldarel.ime.translator

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BpeTokenizerTest {
    /**
     * Merges appear both as pairs and as space-joined strings, and one entry has no space; loading
     * must accept all three.
     */
    private val file = File.createTempFile("tokenizer", ".json").apply {
        writeText(
            """{"added_tokens":[{"id":10,"content":"<2kn>","rstrip":true},{"id":11,"content":"<2k"}],
               "model":{"vocab":{"▁":3,"a":4,"b":5,"▁a":6,"ab":7,"▁ab":8,"c":9},
                        "merges":[["a","b"],"▁ ab","▁ a","nospace"]}}""",
        )
    }

    @Test
    fun addedTokensMatchLongestFirstAndMergesApplyByRank() {
        // Id 1 is given for unknown pieces; eosId 2 is appended to every encoding.
        val tokenizer = BpeTokenizer.loadSource(file, unkId = 1)
        // "ab" merges before "▁a" (rank 0 against 2), then "▁ ab" (rank 1) joins the word.
        assertArrayEquals(intArrayOf(10, 8, 2), tokenizer.encode("<2kn> ab", eosId = 2))
        // No merge for "▁ c"; "x" is unknown.
        assertArrayEquals(intArrayOf(11, 3, 9, 3, 1, 2), tokenizer.encode("<2k c x", eosId = 2))
        // Empty text gives only the end id.
        assertArrayEquals(intArrayOf(2), tokenizer.encode("", eosId = 2))
    }

    @Test
    fun targetVocabIsIndexedById() {
        // A 12-slot array: ids 0 to 2 have no vocabulary entry and stay null, id 3 is "▁" and 4 is
        // "a".
        val vocab = BpeTokenizer.loadTargetVocab(file, tgtDictSize = 12)
        assertArrayEquals(arrayOf(null, null, null, "▁", "a"), vocab.copyOf(5))
    }
}
