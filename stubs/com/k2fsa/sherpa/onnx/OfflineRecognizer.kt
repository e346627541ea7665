/*
 * Stand-in for sherpa-onnx's Kotlin API (offline NeMo CTC recognizer), which no registry here
 * serves. It has only the members KannadaEar calls. A waveform is read the plain way the
 * whisper_jni stand-in reads it too: 10 ms frames with RMS >= 0.015 are loud, loud runs are
 * split by at least 100 ms of quiet, and each run gives one token: the tokens.txt symbol whose
 * id is the run's zero-crossing frequency divided by 100 Hz, rounded ("▁" reads as a space).
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineNemoEncDecCtcModelConfig(val model: String = "")

data class OfflineModelConfig(
    val nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val symbols = HashMap<Int, String>()

    init {
        val model = File(config.modelConfig.nemo.model)
        require(model.isFile && model.length() > 0) { "Model file missing or empty: ${model.path}" }
        File(config.modelConfig.tokens).forEachLine { line ->
            val symbol = line.substringBeforeLast(' ')
            line.substringAfterLast(' ').trim().toIntOrNull()?.let { symbols[it] = symbol }
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val pcm = stream.samples
        val text = StringBuilder()
        var runStart = -1
        var runEnd = -1
        var start = 0
        while (start <= pcm.size) {
            val loud = start + FRAME <= pcm.size && rms(pcm, start) >= LOUD_RMS
            if (loud) {
                if (runStart < 0) runStart = start
                runEnd = start + FRAME
            }
            if (runStart >= 0 && (start - runEnd >= GAP_FRAMES * FRAME || start + FRAME > pcm.size)) {
                symbols[wordId(pcm, runStart, runEnd)]?.let { text.append(it) }
                runStart = -1
            }
            start += FRAME
        }
        stream.text = text.toString().replace('▁', ' ').trim()
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {
        symbols.clear()
    }

    private fun rms(pcm: FloatArray, start: Int): Float {
        var sum = 0.0
        for (i in start until start + FRAME) sum += pcm[i] * pcm[i]
        return sqrt(sum / FRAME).toFloat()
    }

    private fun wordId(pcm: FloatArray, start: Int, end: Int): Int {
        var crossings = 0
        for (i in start + 1 until end) if ((pcm[i - 1] >= 0f) != (pcm[i] >= 0f)) crossings++
        val seconds = (end - start) / 16000.0
        return (crossings / 2.0 / seconds / 100.0).roundToInt()
    }

    private companion object {
        const val FRAME = 160
        const val GAP_FRAMES = 10
        const val LOUD_RMS = 0.015f
    }
}
