/*
 * Exercises HarperBridge with arm64-v8a reported: apply and the status label on a real sentence,
 * and applyLints and isSafeReplacement on lints built by hand.
 */
package com.raldarel.ime.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HarperBridgeTest {
    // Before HarperBridge first loads in this JVM, whichever test runs first.
    @Before
    fun onArm64() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))

    @Test
    fun applyFixesTheArticleOnArm64() {
        assertEquals("I have a big meeting tomorrow morning.", HarperBridge.apply("I have an big meeting tomorrow morning."))
        assertEquals("grammar: on", HarperBridge.statusLabel(true))
    }

    @Test
    fun applyLintsKeepsSafeNonOverlappingFixes() {
        // Offsets in this text: "dont" starts at 4, "alot" at 14, "apples" at 22; the second
        // number acts as a length, so (4, 4) covers "dont".
        val text = "She dont want alot of apples"
        val lints = listOf(
            HarperLint(4, 4, "apostrophe", "don't"),
            HarperLint(2, 4, "overlaps the next, which wins", "xx"),
            HarperLint(14, 4, "adds a word", "a lot"),
            HarperLint(22, 6, "no replacement", null),
        )
        // Only the apostrophe fix lands: (2, 4) overlaps it, "a lot" changes the word count, and a
        // null replacement has nothing to insert.
        assertEquals("She don't want alot of apples", HarperBridge.applyLints(text, lints))
        // 20 + 20 = 40 runs past the 28-character text.
        assertFalse(HarperBridge.isSafeReplacement(text, HarperLint(20, 20, "past the end", "x")))
        // A replacement equal to the text it covers is not safe, while one that changes only case
        // is.
        assertFalse(HarperBridge.isSafeReplacement(text, HarperLint(0, 3, "unchanged", "She")))
        assertTrue(HarperBridge.isSafeReplacement(text, HarperLint(0, 3, "case", "she")))
    }
}
