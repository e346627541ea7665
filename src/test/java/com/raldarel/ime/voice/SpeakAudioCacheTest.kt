/*
 * Tests the LRU limits of SpeakAudioCache on entry count and total bytes, replacement of an
 * existing key, refusal of an entry larger than the byte limit, and the byte total that clear
 * returns.
 */
package com.raldarel.ime.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SpeakAudioCacheTest {
    private fun key(text: String) = SpeakAudioCache.Key("female", text, "kn")
    /**
     * The byte size is passed in directly, and the cache counts that figure rather than the empty
     * sample list.
     */
    private fun entry(bytes: Long) = SpeakAudioCache.Entry(24000, emptyList(), bytes)

    @Test
    fun evictsTheLeastRecentlyUsedByCountAndBytes() {
        val cache = SpeakAudioCache(maxEntries = 2, maxBytes = 100)
        cache.put(key("a"), entry(40))
        cache.put(key("b"), entry(40))
        // Reading "a" makes it the most recent, so "b" becomes the least recently used.
        cache.get(key("a"))
        assertEquals(1, cache.put(key("c"), entry(10)).evicted)
        assertNull(cache.get(key("b")))
        // The count frees one slot, then 10 + 95 bytes is over 100: both older entries go.
        assertEquals(2, cache.put(key("d"), entry(95)).evicted)
        assertEquals(95, cache.totalBytes())
    }

    @Test
    fun replacesAKeyAndRefusesOversizedEntries() {
        val cache = SpeakAudioCache(maxEntries = 3, maxBytes = 100)
        cache.put(key("a"), entry(60))
        val replacement = entry(80)
        // Putting the same key swaps the entry (60 → 80 bytes) without evicting anything.
        assertEquals(0, cache.put(key("a"), replacement).evicted)
        assertSame(replacement, cache.get(key("a")))
        // 101 bytes exceed maxBytes = 100, so the entry is not stored at all.
        assertFalse(cache.put(key("b"), entry(101)).stored)
        // Clear returns the bytes it freed; only the 80-byte replacement was ever held.
        assertEquals(80, cache.clear())
    }
}
