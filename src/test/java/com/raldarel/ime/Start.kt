/*
 * Two manual entry points run under Robolectric and print rather than assert: keyboard turns a WAV
 * into 16-bit samples and dictates them through KeyboardHost, and activity launches a named
 * activity with an action and extras read from system properties. Before launch, activity writes
 * only the files the chosen activity reads; after it, it waits until no other thread is inside the
 * app's code, idles delayed posts and lists the files written since launch.
 */
package com.raldarel.ime

import android.content.Intent
import android.os.Looper
import com.raldarel.ime.translator.TinyTranslatorBundle
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/**
 * The README's start commands, not part of the test run: each starts a job from its real start
 * under Robolectric, as an arm64 phone would, with the stand-ins from stubs/ in place, and prints
 * what it shows. `mvn test -Dtest=Start#keyboard -Dwav=FILE -Dlang=en|kn`, or
 * `mvn test -Dtest=Start#activity -Dactivity=NAME [-Daction=ACTION] [-Dextras="--es key value ..."]`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keyboard() {
        // Sends Robolectric's log to standard output so log lines print alongside the results.
        ShadowLog.stream = System.out
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        placeDictationModels(app.filesDir)
        // Any lang value other than "kn", including none, gives English.
        val language = if (System.getProperty("lang") == "kn") SottoImeService.DictationLanguage.KANNADA else SottoImeService.DictationLanguage.ENGLISH
        val samples = WhisperJniBridge.readWav16kMono(File(System.getProperty("wav") ?: STUBS.resolve("audio/two-tones.wav").path))
        val host = KeyboardHost(language)
        // Float samples are scaled back to 16-bit: 0.5 becomes 16384 and -1.0 becomes -32768.
        host.dictate(Mic(ShortArray(samples.size) { (samples[it] * 32768).toInt().toShort() }))
        println("TEXT: ${host.editor.text}")
        println("WORDS: ${host.words}")
    }

    @Test
    fun activity() {
        ShadowLog.stream = System.out
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Throws at once if -Dactivity is not given.
        val name = System.getProperty("activity")!!
        // A bare name is looked up in com.raldarel.ime; asSubclass throws if the class is not an
        // Activity.
        val activityClass = Class.forName(if (name.startsWith("com.")) name else "com.raldarel.ime.$name").asSubclass(android.app.Activity::class.java)
        val models = File(app.filesDir, "models")
        // Only these three activities get files placed; any other starts with none.
        when (activityClass.simpleName) {
            "SpikeBenchmarkActivity" -> File("/data/local/tmp/raldarel").let { dir ->
                dir.mkdirs()
                // overwrite lets the command run again over files from an earlier run.
                STUBS.resolve("models/en/ggml-tiny.en.bin").copyTo(File(dir, "ggml-tiny.en.bin"), overwrite = true)
                SpikeBenchmarkActivity.OPERATOR_5_CLIPS.forEach { STUBS.resolve("audio/two-tones.wav").copyTo(File(dir, it), overwrite = true) }
            }
            "TranslatorProbe" -> {
                TinyTranslatorBundle.write(File(models, "en_indic"), TinyTranslatorBundle.EN_INDIC)
                TinyTranslatorBundle.write(File(models, "trans"), TinyTranslatorBundle.INDIC_EN)
            }
            "VoiceProbe" -> placeVoices(models)
        }
        // Without -Daction the intent has no action. Extras come in groups of three tokens, kind,
        // key and value, so "--ei count 3 --es lang kn" puts the int 3 and the string "kn"; a last
        // group of fewer than three tokens throws on destructuring, and any kind not listed, --es
        // included, is put as a string.
        val intent = Intent(System.getProperty("action"))
        // Extras as `am start` takes them: --es (string), --ei (int), --el (long), --ez (boolean).
        (System.getProperty("extras") ?: "").split(' ').filter { it.isNotEmpty() }.chunked(3).forEach { (kind, key, value) ->
            when (kind) {
                "--ei" -> intent.putExtra(key, value.toInt())
                "--el" -> intent.putExtra(key, value.toLong())
                "--ez" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        // Wall-clock start, used below to pick out files written by this run.
        val startedAt = System.currentTimeMillis()
        val activity = launch(activityClass, intent)
        // Until no other thread runs the app's code, then its delayed posts.
        waitUntil(600_000) {
            // Polled with the main looper pumped in between, for up to ten minutes; the current
            // thread is excluded because this class's own package matches the prefix.
            Thread.getAllStackTraces().none { (thread, stack) ->
                thread != Thread.currentThread() && stack.any { it.className.startsWith("com.raldarel.ime.") }
            }
        }
        // One more second of main-looper time lets posts delayed past the end of background work
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("SCREEN:\n${screenText(activity)}")
        // Files under a models directory are skipped, since they are inputs placed above rather
        // than output.
        listOf(app.filesDir, File("/sdcard/Download/raldarel"), File("/data/local/tmp/raldarel")).forEach { dir ->
            dir.walk().filter { it.isFile && it.lastModified() >= startedAt && !it.path.contains("/models/") }.forEach { file ->
                println("WROTE ${file.path} (${file.length()} bytes)")
                // Only .txt files are printed in full.
                if (file.extension == "txt") println(file.readText())
            }
        }
    }
}
