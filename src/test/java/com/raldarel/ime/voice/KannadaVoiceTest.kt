/*
 * Builds a KannadaVoice on model files that placeVoices writes into the app's models directory. It
 * then checks sample counts for each voice and language, digit handling, the preload and release
 * rules, the WAV header layout, and a legacy path driven by a JSON config.
 */
package com.raldarel.ime.voice

import com.raldarel.ime.placeVoices
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KannadaVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val modelsDir = File(app.filesDir, "models")

    /**
     * Places the model files on every call, so each test starts from a freshly written models
     * directory.
     */
    private fun voice(): KannadaVoice {
        placeVoices(modelsDir)
        return KannadaVoice(app, modelDir = modelsDir)
    }

    @Test
    fun speaksKannadaAndHindiInBothVoices() {
        val voice = voice()
        // Seven characters, each one tone of the stand-in; SYSPIN voices are resampled 22050 -> 24000 Hz.
        assertEquals(Math.round(7 * 1100 * 24000 / 22050.0).toInt(), voice.speak("ನಮಸ್ಕಾರ", "female", "kn").size)
        // The male Kannada voice is not resampled, so its length is exactly 1100 samples per
        // character.
        assertEquals(7 * 1100, voice.speak("ನಮಸ್ಕಾರ", "male", "kn").size)
        assertTrue(voice.speak("नमस्ते", "female", "hi").isNotEmpty())
        // The long language name "hindi" is accepted as well as the code "hi".
        assertTrue(voice.speak("नमस्ते", "male", "hindi").isNotEmpty())
        // Kannada reads digits through KannadaNumbers; Hindi keeps them, and the voice has no digits.
        assertEquals(voice.speak(KannadaNumbers.convert("12"), "male", "kn").size, voice.speak("12", "male", "kn").size)
        // With Hindi the digits reach the voice unchanged and produce no samples at all.
        assertEquals(0, voice.speak("12", "male", "hi").size)
    }

    @Test
    fun preloadThenReleaseRefusesFurtherSpeech() {
        val voice = voice()
        voice.preload("male", "kn")
        assertTrue(voice.speak("ನಮಸ್ಕಾರ", "male", "kn").isNotEmpty())
        // An unknown voice name is refused with IllegalArgumentException.
        assertTrue(runCatching { voice.preload("robot", "kn") }.exceptionOrNull() is IllegalArgumentException)
        voice.release()
        // After release, even the default-argument speak throws IllegalStateException.
        assertTrue(runCatching { voice.speak("ನಮಸ್ಕಾರ") }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun saveWavWritesA16BitMonoHeader() {
        val file = File(app.filesDir, "out.wav")
        // Three samples give 44 header bytes + 6 data bytes = 50. The chunk size at offset 4 is 50
        // − 8 = 42, the byte rate is 24000 × 2 = 48000, and the sample at offset 46 (the -2f) is
        // clamped to -1 and scaled by 32767.
        voice().saveWav(floatArrayOf(0.5f, -2f, 1f), file)
        val header = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(50, file.length())
        assertEquals(42, header.getInt(4))
        assertEquals(24000, header.getInt(24))
        assertEquals(48000, header.getInt(28))
        assertEquals(6, header.getInt(40))
        assertEquals(-32767, header.getShort(46).toInt())
    }

    @Test
    fun legacyPathSynthesizesFromItsConfig() {
        val dir = File(app.filesDir, "legacy").apply { mkdirs() }
        listOf("text_encoder.onnx", "flow_decoder.onnx", "vocoder.onnx").forEach { File(dir, it).writeText("stand-in") }
        // The symbol table holds a pad, an unknown, space and period entries, then one "c:" entry
        // per character of the test word.
        val symbols = listOf("_", "<unk>", "c: ", "c:.") + "ನಮಸ್ಕಾರ".map { "c:$it" }
        File(dir, "tts-config.json").writeText(
            JSONObject()
                .put("voices", JSONObject().put("female", "kn_f").put("male", "kn_m"))
                .put("ids", JSONObject().put("language", 3).put("speakers", JSONObject().put("kn_f", 0).put("kn_m", 1)).put("styles", JSONObject().put("read", 0)))
                .put("synthesis", JSONObject().put("length_scale", JSONObject().put("kn_m", 2.0)))
                .put("mel_stats", JSONArray(listOf(-5.0, 2.0)))
                .put("vocoder", JSONObject().put("head", JSONObject().put("hop_length", 256)))
                .put("vocab", JSONObject().put("symbols", JSONArray(symbols)))
                .toString(),
        )
        // A fixed seed keeps the legacy synthesis repeatable between calls.
        val voice = KannadaVoice(app, modelDir = dir, seed = 7L, useLegacyIndicTinyTts = true)
        val female = voice.speak("ನಮಸ್ಕಾರ", "female")
        // Each mel frame yields hop_length = 256 samples, so the output length is a multiple of
        // 256.
        assertTrue(female.isNotEmpty() && female.size % 256 == 0)
        // The male speaker's length scale doubles every phoneme's frames.
        assertTrue(voice.speak("ನಮಸ್ಕಾರ", "male").size > female.size * 3 / 2)
        // Two sentences are joined by a 0.15 s pause.
        assertEquals(voice.speak("ನಮಸ್ಕಾರ.", "female").size + 3600 + female.size, voice.speak("ನಮಸ್ಕಾರ. ನಮಸ್ಕಾರ", "female").size)
    }
}
