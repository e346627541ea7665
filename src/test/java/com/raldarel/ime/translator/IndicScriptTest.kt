/*
 * Checks IndicScript's script conversion by language code, with Devanagari as the shared form.
 */
package com.raldarel.ime.translator

import org.junit.Assert.assertEquals
import org.junit.Test

class IndicScriptTest {
    @Test
    fun kannadaGoesToDevanagariAndBack() {
        // The same text converts both ways with kan_Knda.
        assertEquals("नमस्कार", IndicScript.toDevanagari("ನಮಸ್ಕಾರ", "kan_Knda"))
        assertEquals("ನಮಸ್ಕಾರ", IndicScript.fromDevanagari("नमस्कार", "kan_Knda"))
        // Kannada letters without a plain offset equivalent.
        assertEquals("\u0936\u094D\u0930\u0940\u1CF5", IndicScript.toDevanagari("\u0CDC\u0CF1", "kan_Knda"))
        // Devanagari, English and unknown codes pass through.
        assertEquals("ನಮ abc", IndicScript.toDevanagari("ನಮ abc", "xyz_Zzzz"))
        assertEquals("कल", IndicScript.toDevanagari("कल", "hin_Deva"))
    }

    @Test
    fun gujaratiKeepsSomeDevanagariAndSpellsNuktaLetters() {
        // Three input code points give four: the first is spelt as a letter plus a mark, and the
        // middle one is kept unchanged.
        assertEquals("\u0A95\u0ABC\u0946\u0A95", IndicScript.fromDevanagari("\u0958\u0946\u0915", "guj_Gujr"))
    }
}
