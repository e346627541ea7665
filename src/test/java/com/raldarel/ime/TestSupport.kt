package com.raldarel.ime

import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** The stand-ins shipped in stubs/ (models, voices, example audio). */
val STUBS = File(System.getProperty("stubs.dir") ?: "stubs")

/** A 16 kHz tone of [hz] for [ms], at about a third of full scale. */
fun tone(hz: Int, ms: Int): ShortArray = ShortArray(ms * 16) { i -> (12000 * sin(2 * PI * hz * i / 16000.0)).toInt().toShort() }

fun silence(ms: Int): ShortArray = ShortArray(ms * 16)

/**
 * The microphone for tests and runs: plays [pcm] at 16 kHz and advances Robolectric's clock by
 * each buffer's length. After the end it gives silence that moves the clock (so silence stops the
 * capture) or, with [silenceAfterEnd] false, nothing until the keyboard stops.
 */
class Mic(private val pcm: ShortArray, private val silenceAfterEnd: Boolean = true) : ShadowAudioRecord.AudioRecordSource {
    @Volatile
    var position = 0

    val exhausted: Boolean get() = position >= pcm.size

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        if (exhausted && !silenceAfterEnd) {
            Thread.sleep(5)
            return 0
        }
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (position + i < pcm.size) pcm[position + i] else 0
        position += sizeInShorts
        ShadowSystemClock.advanceBy(Duration.ofMillis(sizeInShorts / 16L))
        return sizeInShorts
    }
}

/** Runs the main looper until [condition] holds. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** Places the English model and the Kannada pack from stubs/ where the keyboard looks. */
fun placeDictationModels(filesDir: File, kannada: Boolean = true) {
    STUBS.resolve("models/en").copyRecursively(File(filesDir, "models/en"), overwrite = true)
    if (kannada) STUBS.resolve("models/kn").copyRecursively(File(filesDir, "models/kn"), overwrite = true)
}

/** 16 kHz mono 16-bit WAV bytes of [pcm]. */
fun wavBytes(pcm: ShortArray): ByteArray {
    val buf = java.nio.ByteBuffer.allocate(44 + pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
    buf.putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { buf.putShort(it) }
    return buf.array()
}

/** Runs the keyboard as an arm64 phone would: creates it, starts input on an EditText, shows its view. */
class KeyboardHost(language: SottoImeService.DictationLanguage = SottoImeService.DictationLanguage.ENGLISH) {
    init {
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    }

    val service: SottoImeService = org.robolectric.Robolectric.buildService(SottoImeService::class.java).create().get()
    val editor = android.widget.EditText(service)
    val view: android.view.View = service.onCreateInputView()

    init {
        val info = android.view.inputmethod.EditorInfo()
        (service.onCreateInputMethodInterface() as android.view.inputmethod.InputMethod)
            .startInput(editor.onCreateInputConnection(info), info)
        if (language != SottoImeService.DictationLanguage.ENGLISH) service.languageView!!.performClick()
    }

    val words: String get() = service.wordsView!!.text.toString()

    fun tapPill() {
        service.pillView!!.performClick()
    }

    /** Taps, feeds [mic] and lets the session end (tapping again at the end when [tapAtEnd]). */
    fun dictate(mic: Mic, tapAtEnd: Boolean = false) {
        ShadowAudioRecord.setSource(mic)
        tapPill()
        waitUntil { service.captureEngine.isRecording || service.shownGlyph != SottoImeService.GlyphState.IDLE }
        if (tapAtEnd) {
            waitUntil { mic.exhausted }
            tapPill()
        }
        waitUntil {
            !service.captureEngine.isRecording &&
                (service.shownGlyph == SottoImeService.GlyphState.IDLE || service.shownGlyph == SottoImeService.GlyphState.ERROR)
        }
    }
}

/** Every TextView's text under the Activity's content, one per line. */
fun screenText(activity: android.app.Activity): String {
    fun collect(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
    return collect(activity.findViewById<android.view.View>(android.R.id.content)!!).joinToString("\n")
}

/** Places the stand-in voice (stubs/models/tts) in every voice folder KannadaVoice looks for. */
fun placeVoices(modelsDir: File) {
    for (folder in listOf("syspin-kn-female", "vits-rasa-13", "syspin-hi-female", "syspin-hi-male")) {
        STUBS.resolve("models/tts").copyRecursively(File(modelsDir, "tts/$folder"), overwrite = true)
    }
}

/**
 * Starts [activityClass] as `am start` would, on a locked phone (the probes ask to dismiss the
 * keyguard; Robolectric's unlocked keyguard refuses a request without a callback).
 */
fun <T : android.app.Activity> launch(activityClass: Class<T>, intent: android.content.Intent): T {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    return org.robolectric.Robolectric.buildActivity(activityClass, intent.setClass(app, activityClass)).setup().get()
}
