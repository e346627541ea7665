/*
 * Launches the VoiceProbe activity with string extras and waits until its screen shows a STATUS=
 * line. It then reads the key=value report that the activity writes to VOICE_PROBE.txt, so tests
 * check the voice chosen, the benchmark lines, the saved thread count and the WAV output.
 */
package com.raldarel.ime.voice

import android.content.Intent
import com.raldarel.ime.launch
import com.raldarel.ime.placeVoices
import com.raldarel.ime.screenText
import com.raldarel.ime.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceProbeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val status = File(app.filesDir, "VOICE_PROBE.txt")

    private fun probe(vararg extras: Pair<String, String>): Map<String, String> {
        placeVoices(File(app.filesDir, "models"))
        val intent = Intent()
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        val activity = launch(VoiceProbe::class.java, intent)
        waitUntil { screenText(activity).startsWith("STATUS=") }
        // Lines without "=" are dropped, and each key ends at the first "=", so a value may itself
        // contain "=".
        return status.readLines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
    }

    @Test
    fun benchmarkWritesTheWavAndSavesTheWinningThreads() {
        // The text mixes a Kannada word with digits, so the run also goes through number reading.
        val report = probe("voice" to "male", "lang" to "kn", "text" to "ನಮಸ್ಕಾರ 12")
        assertEquals("OK", report["STATUS"])
        // The male Kannada request maps to the voice reported as vits-rasa-13.
        assertEquals("vits-rasa-13", report["VOICE"])
        assertEquals("true", report["SAVED_THREADS"])
        // Exactly three BENCH_ lines are expected, one per benchmarked setting.
        assertEquals(3, report.keys.count { it.startsWith("BENCH_") })
        // The winning thread count must be the value KannadaVoice.preferredThreads reads back for
        // the app.
        assertEquals(report["THREADS"]!!.toInt(), KannadaVoice.preferredThreads(app))
        // The BYTES figure must match the written WAV file's length on disk.
        assertTrue(File(report["WAV"]!!).length() == report["BYTES"]!!.toLong())
    }

    @Test
    fun anUnknownVoiceFails() {
        // An unknown voice ends with a FAILED status in the report instead of an exception in the
        // test.
        assertEquals("FAILED", probe("voice" to "robot")["STATUS"])
    }
}
