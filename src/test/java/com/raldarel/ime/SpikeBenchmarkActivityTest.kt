/*
 * Robolectric tests for SpikeBenchmarkActivity's launch modes: the benchmark over clips in
 * /data/local/tmp/raldarel, the abort when no model is there, notepad mode, the Harper probe and
 * the WAV playback action. Each test starts the activity through launch, then pumps the main
 * looper with waitUntil until the screen text, the log lines under the activity's tag or the audio
 * byte count show the result. Every test shares the fixture directory, so it is wiped around each
 * one.
 */
package com.raldarel.ime

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SpikeBenchmarkActivityTest {
    /**
     * The directory the activity reads models and clips from; Start#activity fills the same path.
     */
    private val baseDir = File("/data/local/tmp/raldarel")
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Running on both sides of each test means neither a leftover from an earlier run nor a failed
     * test's files can satisfy or break the next test.
     */
    @Before
    @After
    fun removeFixtures() {
        baseDir.deleteRecursively()
    }

    private fun start(intent: Intent = Intent()) = launch(SpikeBenchmarkActivity::class.java, intent)

    /**
     * Only the message text is kept; each assertion matches on a prefix or suffix of it.
     */
    private fun spikeLogs() = ShadowLog.getLogsForTag("SottoPhase1Spike").map { it.msg }

    @Test
    fun benchmarkRowsRunOnTheFiveClips() {
        baseDir.mkdirs()
        // The same model file is placed under two names; the MODEL_LOAD check below shows the q5_1
        // name is the one loaded.
        val model = STUBS.resolve("models/en/ggml-tiny.en.bin")
        model.copyTo(File(baseDir, "ggml-tiny.en.bin"))
        model.copyTo(File(baseDir, "ggml-tiny.en-q5_1.bin"))
        // Each clip is 1,100 ms: 400 ms at 300 Hz, 300 ms of silence, 400 ms at 500 Hz, or 17,600
        // samples; all five clips get the same bytes.
        val clip = wavBytes(tone(300, 400) + silence(300) + tone(500, 400))
        SpikeBenchmarkActivity.OPERATOR_5_CLIPS.forEach { File(baseDir, it).writeBytes(clip) }
        val activity = start()
        waitUntil { screenText(activity).contains("complete") }
        val logs = spikeLogs()
        // 25 results against 5 summaries is five per summary, one for each clip, and every result
        // must carry the same text.
        assertEquals(25, logs.count { it.startsWith("RESULT ") && it.endsWith("text=\"hello world\"") })
        assertEquals(5, logs.count { it.startsWith("SUMMARY ") })
        assertTrue(logs.any { it.startsWith("MODEL_LOAD model=ggml-tiny.en-q5_1.bin ") })
    }

    @Test
    fun withoutTheModelItAborts() {
        // @Before has removed the fixture directory, so no model file exists; the wait fails after
        // 30 s if the abort line never appears.
        start()
        waitUntil { spikeLogs().any { it.startsWith("ABORT: Model not found") } }
    }

    @Test
    fun notepadModeFocusesTheEditorAndAsksForTheKeyboard() {
        val activity = start(Intent().putExtra("notepad_mode", true))
        // Advances the main looper by 300 ms so focus and keyboard requests posted with a delay up
        // to that long have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The editor is found by position, the second child of the content view's first child, so
        // a layout change there breaks this cast.
        val editor = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as EditText
        assertTrue(editor.isFocused)
        assertEquals("Dictated text appears here at the caret...", editor.hint.toString())
        assertTrue(shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
    }

    @Test
    fun harperProbeShowsEachRewrite() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val activity = start(Intent().putExtra("harper_probe", true))
        // " -> " separates each input from its rewrite on screen.
        waitUntil { screenText(activity).contains(" -> ") }
        assertTrue(screenText(activity).contains("I have an big meeting tomorrow morning. -> I have a big meeting tomorrow morning."))
        assertTrue(screenText(activity).startsWith("available=true version=harper-ffi stand-in 1.0 status=grammar: on"))
    }

    @Test
    fun playAcousticWavActionPlaysBothFiles() {
        baseDir.mkdirs()
        val first = File(baseDir, "a.wav").apply { writeBytes(wavBytes(tone(300, 100))) }
        val second = File(baseDir, "b.wav").apply { writeBytes(wavBytes(tone(500, 50))) }
        // Counts PCM bytes handed to any AudioTrack; the listener and the wait both lock the test
        // instance, as the listener may run off the main thread.
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(this) { played += bytes.size } }
        start(
            Intent(SpikeBenchmarkActivity.ACTION_PLAY_ACOUSTIC_WAV).putExtra("wav1", first.path).putExtra("wav2", second.path).putExtra("pause_ms", 50L),
        )
        // At 16 kHz, 16-bit mono a millisecond is 32 bytes, so 150 ms of tone is 4,800 bytes; the
        // wait needs exactly that sum, so the 50 ms pause must add no bytes to the count.
        waitUntil { synchronized(this) { played } == (100 + 50) * 32 }
    }
}
