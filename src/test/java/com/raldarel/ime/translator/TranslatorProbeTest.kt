/*
 * Runs TranslatorProbe and IndicTranslator on bundles from TinyTranslatorBundle. The probe writes
 * FOUR_DIRECTIONS.txt under filesDir, and the tests read its TEXT and MISSING lines; since each
 * dictionary word maps to one target word, expected output can be written down exactly.
 */
package com.raldarel.ime.translator

import com.raldarel.ime.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslatorProbeTest {
    private val filesDir: File = RuntimeEnvironment.getApplication().filesDir
    private val report = File(filesDir, "FOUR_DIRECTIONS.txt")

    /**
     * Deleting first means the wait can only end on a report written by this run; waitUntil gives
     * up after 30 s.
     */
    private fun runProbe(): List<String> {
        report.delete()
        Robolectric.buildActivity(TranslatorProbe::class.java).setup()
        waitUntil { report.exists() }
        return report.readLines()
    }

    @Test
    fun fourDirectionsAreTranslatedByOnnxruntime() {
        TinyTranslatorBundle.write(File(filesDir, "models/en_indic"), TinyTranslatorBundle.EN_INDIC)
        TinyTranslatorBundle.write(File(filesDir, "models/trans"), TinyTranslatorBundle.INDIC_EN)
        // Keeps the part after " -> " on each TEXT line, in the order the probe writes them.
        val texts = runProbe().filter { it.startsWith("TEXT:") }.map { it.substringAfter(" -> ") }
        // The English-to-Kannada line is in Kannada script although EN_INDIC holds Devanagari
        // words, and the Kannada and Hindi sources both come back as the same English.
        assertEquals(listOf("ಕಮರಾ ಶುಲ್ಕ", "आप अब", "yesterday I rain", "yesterday I rain"), texts)
    }

    @Test
    fun theTextFollowsTheSource() {
        val dir = File(filesDir, "models/en_indic")
        TinyTranslatorBundle.write(dir, TinyTranslatorBundle.EN_INDIC)
        IndicTranslator(dir).use { translator ->
            assertEquals("कमरा अब", translator.translate("the room is free now?", "eng_Latn", "hin_Deva"))
            // Different inputs must give different outputs, so the translation depends on the
            // source rather than being fixed.
            assertNotEquals(translator.translate("room", "eng_Latn", "hin_Deva"), translator.translate("tariff", "eng_Latn", "hin_Deva"))
        }
    }

    @Test
    fun aMissingBundleGivesItsMissingLine() {
        val lines = runProbe()
        // With no bundle written, each of the four directions reports its own MISSING line; the
        // list is printed if the count is wrong.
        assertTrue(lines.toString(), lines.count { it.startsWith("MISSING ") } == 4)
    }
}
