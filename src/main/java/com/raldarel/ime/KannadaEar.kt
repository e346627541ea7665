package com.raldarel.ime

import android.util.Log

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream

import java.io.File

/**
 * Persistent sherpa-onnx NeMo CTC offline recognizer for the Indic languages.
 *
 * Holds one recognizer for one language at a time. Loading a different
 * language or model releases the previous recognizer first. Model and tokens
 * come from `filesDir/models/<lang>`, with the spike fixture dir as a fallback.
 */
class KannadaEar {

    /**
     * Guards every mutable field below; transcribe, load and release all hold it, so the
     * recognizer cannot be freed in the middle of a decode.
     */
    private val lock = Any()

    // Guarded by `lock`.
    private var recognizer: OfflineRecognizer? = null
    private var currentModelPath: String? = null
    private var currentLangCode: String? = null
    private var lastLoadMs: Long = -1L

    val isLoaded: Boolean
        get() = synchronized(lock) { recognizer != null }

    /** The language code the resident recognizer was loaded for, null otherwise. */
    fun loadedLangCode(): String? = synchronized(lock) { if (recognizer != null) currentLangCode else null }

    /** True when the resident recognizer is ready for this language (no reload). */
    fun isLoadedFor(langCode: String): Boolean = synchronized(lock) {
        recognizer != null && currentLangCode == langCode
    }

    /** Model path of the resident recognizer, null when nothing is loaded. */
    fun loadedModelPath(): String? = synchronized(lock) { currentModelPath }

    /** Load duration of the resident recognizer in ms, -1 when never loaded. */
    fun lastLoadMs(): Long = synchronized(lock) { lastLoadMs }

    /**
     * Resolve the model + tokens pair for a language: the filesDir copy
     * first (`models/<lang>/model.<lang>.int8.onnx` + `models/<lang>/tokens.txt`,
     * falling back to a generic `model.int8.onnx`), then the spike fixture dir.
     *
     * @return [modelFile, tokensFile] or null when neither location has a pair.
     */
    fun resolveModelFiles(filesDir: File, langCode: String): Pair<File, File>? {
        val modelName = "model.$langCode.int8.onnx"

        val runtimeDir = File(filesDir, "models/$langCode")
        val runtimeTokens = File(runtimeDir, "tokens.txt")
        // A zero-length file counts as absent. The filesDir pair is used only when its tokens file
        // is non-empty, and the language-named model wins over the generic one.
        if (runtimeTokens.exists() && runtimeTokens.length() > 0) {
            val named = File(runtimeDir, modelName)
            if (named.exists() && named.length() > 0) return named to runtimeTokens
            val generic = File(runtimeDir, "model.int8.onnx")
            if (generic.exists() && generic.length() > 0) return generic to runtimeTokens
        }

        // In the fallback the tokens file is shared across languages, but the model must be
        // language-named; for "kn" that is model.kn.int8.onnx.
        val spikeModel = File(SPIKE_DIR, modelName)
        val spikeTokens = File(SPIKE_TOKENS_PATH)
        if (spikeModel.exists() && spikeModel.length() > 0 &&
            spikeTokens.exists() && spikeTokens.length() > 0
        ) {
            return spikeModel to spikeTokens
        }
        return null
    }

    /**
     * Load [modelFile] + [tokensFile] for [langCode], replacing any prior
     * recognizer. Returns the load time in ms; when the same language and model
     * are already loaded, returns the previous load time without reloading.
     *
     * @throws IllegalStateException when tokens.txt has fewer than MIN_TOKENS
     *   non-blank entries.
     */
    fun load(langCode: String, modelFile: File, tokensFile: File): Long = synchronized(lock) {
        // A match means the same language and the same absolute model path. The tokens file is
        // neither re-read nor re-checked then.
        if (recognizer != null && currentLangCode == langCode &&
            currentModelPath == modelFile.absolutePath
        ) return lastLoadMs

        // The old recognizer is freed before the tokens check. A rejected tokens file therefore
        // leaves nothing loaded.
        release()

        // Reject a tokens.txt that cannot cover the model's ids, blank included.
        val entries = tokensFile.readLines().count { it.isNotBlank() }
        // Only non-blank lines count, so a file with 5632 entries plus trailing empty lines is
        // still rejected.
        if (entries < MIN_TOKENS) {
            throw IllegalStateException(
                "tokens.txt has $entries entries; this model needs at least $MIN_TOKENS, " +
                    "with the blank as the last id"
            )
        }

        // The timing covers only building the recognizer, not the tokens count above.
        val t0 = System.currentTimeMillis()
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = SAMPLE_RATE_16K, featureDim = FEATURE_DIM),
            modelConfig = OfflineModelConfig(
                nemo = OfflineNemoEncDecCtcModelConfig(model = modelFile.absolutePath),
                tokens = tokensFile.absolutePath,
                numThreads = NUM_THREADS,
                provider = "cpu",
            ),
        )
        val loaded = OfflineRecognizer(config = config)
        val elapsed = System.currentTimeMillis() - t0

        // The fields are set only after the constructor returns. If it throws, they stay null from
        // release().
        recognizer = loaded
        currentModelPath = modelFile.absolutePath
        currentLangCode = langCode
        lastLoadMs = elapsed

        val rssKb = WhisperJniBridge.readVmRssKb()
        Log.i(
            TAG,
            "KANNADA_EAR_LOADED: lang=$langCode model=${modelFile.absolutePath} " +
                "tokens=${tokensFile.absolutePath} loadMs=$elapsed VmRSS=${rssKb}KB"
        )
        elapsed
    }

    /**
     * Transcribe one utterance of 16 kHz samples, using a fresh stream per call.
     */
    fun transcribe(pcmFloats16k: FloatArray): String = synchronized(lock) {
        val current = recognizer
            ?: throw IllegalStateException("Indic recognizer not loaded")
        // Every call gets a fresh stream, and the finally frees it even when decode or getResult
        // throws.
        val stream = current.createStream()
        try {
            stream.acceptWaveform(pcmFloats16k, sampleRate = SAMPLE_RATE_16K)
            current.decode(stream)
            current.getResult(stream).text
        } finally {
            stream.release()
        }
    }

    /** Free the native recognizer. Idempotent. */
    fun release() = synchronized(lock) {
        // Fields are cleared before the native release, so a failing release still leaves this
        // instance unloaded. lastLoadMs keeps its old value.
        val prev = recognizer
        val prevLang = currentLangCode
        recognizer = null
        currentModelPath = null
        currentLangCode = null
        if (prev != null) {
            try {
                prev.release()
                Log.i(TAG, "KANNADA_EAR_RELEASED: prevLang=$prevLang VmRSS=${WhisperJniBridge.readVmRssKb()}KB")
            } catch (e: Throwable) {
                Log.w(TAG, "KannadaEar release error (prevLang=$prevLang): ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "SottoKannadaEar"

        private const val SPIKE_DIR = "/data/local/tmp/raldarel-spike"
        private const val SPIKE_TOKENS_PATH = "$SPIKE_DIR/tokens.txt"

        // Minimum number of non-blank entries load() requires in tokens.txt.
        private const val MIN_TOKENS = 5633

        private const val NUM_THREADS = 4
        private const val FEATURE_DIM = 80
        /**
         * Used for both the feature config and acceptWaveform; the two must agree.
         */
        private const val SAMPLE_RATE_16K = 16000
    }
}
