/*
 * Turns text into mono float audio samples for Kannada and Hindi by calling native ONNX sessions
 * through VoiceOrtBridge, and can write those samples to a WAV file. The constructor chooses one
 * of two backends once. The legacy path reads JSON config, builds a text frontend and opens a
 * three-model native handle. The VITS path only fills in defaults and loads a model the first time
 * it is needed. speak and preload share one lock and, on the VITS path, the cached handle, tokens
 * and blank id, which ensureVitsLoaded swaps when a different (language, voice) entry is asked
 * for. release marks the instance dead and frees both native handles, so every later speak or
 * preload fails its check.
 */
package com.raldarel.ime.voice

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.Normalizer
import java.util.Random
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Kannada / Hindi voice synthesis engine for the Sotto keyboard.
 *
 *   • Kannada: SYSPIN female + vits-rasa-13 male
 *   • Hindi:   SYSPIN female + male
 *
 * Public [speak] dispatches by language and keeps only one VITS model loaded
 * at a time. Generation is synchronized to prevent native session races.
 * A legacy indic-tiny-tts path (text encoder + flow decoder + vocoder) is
 * used instead when useLegacyIndicTinyTts is set.
 *
 * VITS pipeline per voice:
 *   1. VoiceOrtBridge.nativeCreateVits(modelPath, threads) → load single model.onnx
 *   2. Tokenize text with blank-interleaved token ID sequence.
 *   3. VoiceOrtBridge.nativeRunSyspinVits / nativeRunRasaVits → waveform
 *   4. 22050 Hz → 24000 Hz linear resample (SYSPIN only)
 */
class KannadaVoice(
  context: Context? = null,
  private val modelDir: File = DEFAULT_MODEL_DIR,
  val threads: Int = 4,
  seed: Long? = null,
  val useLegacyIndicTinyTts: Boolean = false,
) {
  /**
   * Second root searched for voice folders, after modelDir. It is null when no Context is given,
   * and then only modelDir is searched.
   */
  private val fallbackModelDir: File? = context?.let { File(it.filesDir, "models") }
  /**
   * Handle for the three legacy sessions. It stays 0 on the VITS path, so speakLegacy's check and
   * release's free only matter when the legacy init set it.
   */
  private var nativeHandle: Long = 0L

  /**
   * A fixed seed makes the legacy flow-decoder noise repeatable from run to run; the VITS path
   * never draws from this generator.
   */
  private val rng: Random = seed?.let { Random(it) } ?: Random()

  /**
   * speak, preload and release all hold this lock, so native sessions are never created, run and
   * freed at the same time.
   */
  private val lock = Any()
  /**
   * Set by release and never cleared; speak and preload check it while holding the lock.
   */
  private var _released = false

  // ── Legacy (indic-tiny-tts) path fields — only meaningful when useLegacyIndicTinyTts=true ──
  private val langId: Long
  /**
   * Legacy speaker name to numeric id, looked up with the model voice name that voices maps the
   * caller's key to.
   */
  private val speakerIds: Map<String, Long>
  private val nTimesteps: Int
  private val temperature: Float
  private val styleId: Long
  /**
   * Seconds of silence inserted between legacy chunks.
   */
  private val pauseSec: Float
  /**
   * Per-speaker duration multiplier; speakers missing here use 1.0 in speakLegacy.
   */
  private val lengthScaleBySpeaker: Map<String, Float>
  private val melMean: Float
  private val melStd: Float
  private val nChannels: Int
  private val nFft: Int
  private val hopLength: Int
  private val paddingCenter: Boolean
  /**
   * Legacy frame counts are padded up to a multiple of this before the flow decoder runs.
   */
  private val frameMultiple: Int
  private val maxTokens: Int
  /**
   * Non-null only on the legacy path; speakLegacy fails with an error if it is null.
   */
  private val frontend: KannadaTextFrontend?

  private val voices: Map<String, String>
  /**
   * Legacy: the config's default_voice or the first voice key. VITS: female. speak and preload
   * have their own default and do not read this.
   */
  private val defaultVoice: String

  /**
   * Sample rate written into saveWav's header. On the VITS path it is 24000, and both Rasa output
   * and resampled SYSPIN output are delivered at that rate.
   */
  val sampleRate: Int

  /**
   * Every val above must be assigned in both branches, so the VITS branch fills the legacy fields
   * with inert placeholders.
   */
  init {
    if (useLegacyIndicTinyTts) {
      // ── Legacy indic-tiny-tts multi-voice path ──
      val configFile = File(modelDir, "tts-config.json").takeIf { it.exists() }
        ?: File(modelDir, "config.json").takeIf { it.exists() }
        ?: throw IllegalArgumentException("Missing TTS config: ${File(modelDir, "config.json").absolutePath}")

      // Parse errors and missing required keys (voices, ids, mel_stats, vocoder, vocab) throw
      // JSONException and abort construction.
      val config = JSONObject(configFile.readText(Charsets.UTF_8))
      // The manifest is optional; without it frameMultiple and maxTokens fall back to 2 and 2048.
      val manifestFile = listOf(
        File(modelDir, "onnx_manifest.json"),
        File(modelDir, "onnx/onnx_manifest.json"),
      ).firstOrNull { it.exists() }
      val manifest = manifestFile?.let { JSONObject(it.readText(Charsets.UTF_8)) }

      sampleRate = config.optInt("sample_rate", 24000)
      val voicesObj = config.getJSONObject("voices")
      voices = voicesObj.keys().asSequence()
        .associateWith { key -> voicesObj.getString(key) }
        .toMap(mutableMapOf())
      // Falls back to the first key in the voices object's iteration order; an empty voices object
      // makes first() throw.
      defaultVoice = config.optString("default_voice", voices.keys.first())
      val ids = config.getJSONObject("ids")
      langId = ids.getLong("language")
      val speakersObj = ids.getJSONObject("speakers")
      speakerIds = speakersObj.keys().asSequence().associateWith { k -> speakersObj.getLong(k) }
      val synthesis = config.optJSONObject("synthesis") ?: JSONObject()
      nTimesteps = synthesis.optInt("n_timesteps", 4)
      temperature = synthesis.optDouble("temperature", 0.667).toFloat()
      val styleName = synthesis.optString("style", "read")
      // A style name missing from ids.styles maps to id 0 instead of failing.
      styleId = ids.getJSONObject("styles").optLong(styleName, 0)
      pauseSec = synthesis.optDouble("sentence_pause_s", 0.15).toFloat()
      val lengthScale = synthesis.optJSONObject("length_scale")
      lengthScaleBySpeaker = lengthScale?.keys()?.asSequence()
        ?.associateWith { k -> lengthScale.getDouble(k).toFloat() }
        ?.toMap(mutableMapOf()) ?: emptyMap()
      // Index 0 is the mean and index 1 the standard deviation; both are used to undo the
      // normalization of the decoder output.
      val melStats = config.getJSONArray("mel_stats")
      melMean = melStats.getDouble(0).toFloat()
      melStd = melStats.getDouble(1).toFloat()
      nChannels = config.optJSONObject("model_cfg")?.optInt("n_feats", 100) ?: 100
      val head = config.getJSONObject("vocoder").getJSONObject("head")
      nFft = head.optInt("n_fft", 1024)
      hopLength = head.optInt("hop_length", 256)
      // Any padding value other than "center" turns centered padding off for the vocoder.
      paddingCenter = head.optString("padding", "center") == "center"
      frameMultiple = manifest?.optInt("frame_multiple", 2) ?: 2
      maxTokens = manifest?.optInt("max_tokens", 2048) ?: 2048

      val vocab = config.getJSONObject("vocab")
      val addBlank = vocab.optBoolean("add_blank", true)
      val symbolsArr = vocab.getJSONArray("symbols")
      val symbols = (0 until symbolsArr.length()).map { symbolsArr.getString(it) }
      // The lexicon stream may be null when neither the file nor an asset exists; the frontend
      // receives whatever openLexiconStream found.
      frontend = KannadaTextFrontend(symbols, addBlank, openLexiconStream(context, modelDir))

      val textEncoderPath = File(modelDir, "text_encoder.onnx")
      val flowDecoderPath = File(modelDir, "flow_decoder.onnx")
      val vocoderPath = File(modelDir, "vocoder.onnx")
      // All three model files are checked before the native call, so a missing file gives an error
      // naming its path.
      require(textEncoderPath.exists()) { "Missing ${textEncoderPath.absolutePath}" }
      require(flowDecoderPath.exists()) { "Missing ${flowDecoderPath.absolutePath}" }
      require(vocoderPath.exists()) { "Missing ${vocoderPath.absolutePath}" }

      nativeHandle = VoiceOrtBridge.nativeCreate(
        textEncoderPath.absolutePath,
        flowDecoderPath.absolutePath,
        vocoderPath.absolutePath,
        threads,
      )
      // A zero handle is how the native create reports failure.
      require(nativeHandle != 0L) { "Failed to initialize legacy VoiceOrtBridge" }
      Log.i(TAG, "KannadaVoice ready (legacy indic-tiny-tts): sr=$sampleRate voices=${voices.keys}")
    } else {
      // ── VITS backend: SYSPIN + vits-rasa-13 ──
      sampleRate = TARGET_SAMPLE_RATE
      defaultVoice = FEMALE_VOICE
      // Kannada voices only (female + male).
      voices = mapOf(
        FEMALE_VOICE to "syspin-kn-female",
        MALE_VOICE to "vits-rasa-13",
      )
      // Placeholder legacy values. melStd 1 and frameMultiple 1 are neutral, and speakVits reads
      // none of these fields.
      langId = 0L
      speakerIds = emptyMap()
      nTimesteps = 0
      temperature = 0.667f
      styleId = 0L
      pauseSec = 0.0f
      lengthScaleBySpeaker = emptyMap()
      melMean = 0.0f
      melStd = 1.0f
      nChannels = 0
      nFft = 0
      hopLength = 0
      paddingCenter = true
      frameMultiple = 1
      maxTokens = 2048
      frontend = null
      Log.i(TAG, "KannadaVoice ready (syspin-kn-female + vits-rasa-13): sr=$sampleRate threads=$threads")
    }
  }

  /**
   * Runs block with the calling thread raised to display priority and puts the earlier priority
   * back afterwards, even if block throws. The priority is restored only when reading the old
   * value and raising both succeeded, so a failed raise leaves the thread as it was. Because the
   * function is inline, non-local returns from block still pass through the finally.
   */
  private inline fun <T> withBoostedSynthesisPriority(block: () -> T): T {
    val tid = Process.myTid()
    val prior = runCatching { Process.getThreadPriority(tid) }.getOrNull()
    val boosted = prior != null && runCatching {
      Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
    }.isSuccess
    return try {
      block()
    } finally {
      if (boosted && prior != null) runCatching { Process.setThreadPriority(prior) }
    }
  }

  /**
   * Load + cache the native VITS model for the requested (language, voice)
   * ahead of the first [speak]. Returns the load time in ms, or 0 if the
   * model is already loaded or the legacy path is in use.
   */
  fun preload(voice: String = FEMALE_VOICE, language: String = KANNADA_LANGUAGE): Long {
    // Uses the same lock and VOICE_TABLE lookup as speakVits. Preloading a pair lets the next
    // matching speak skip the load, and preloading a different pair evicts the current model.
    synchronized(lock) {
      check(!_released) { "KannadaVoice has been released" }
      return if (useLegacyIndicTinyTts) 0L else {
        val normalizedVoice = normalizeVoice(voice)
        val normalizedLanguage = normalizeLanguage(language)
        val entry = VOICE_TABLE[normalizedLanguage to normalizedVoice]
          ?: throw IllegalArgumentException("Unsupported voice table key: language='$normalizedLanguage', voice='$normalizedVoice'")
        ensureVitsLoaded(entry)
      }
    }
  }

  /**
   * Looks for the gzip lexicon next to the models first, then tries the plain and the gzip asset
   * names in that order. A failing assets.open is swallowed so the next name is tried, and null
   * means no lexicon was found.
   */
  private fun openLexiconStream(context: Context?, modelDir: File): InputStream? {
    val lexiconFile = File(modelDir, "kn.tsv.gz")
    if (lexiconFile.exists()) return FileInputStream(lexiconFile)
    if (context != null) {
      for (name in listOf("voice/kn.tsv", "voice/kn.tsv.gz")) {
        // The return inside runCatching leaves the function with the first asset that opens.
        runCatching { return context.assets.open(name) }
      }
    }
    return null
  }

  /**
   * Returns mono samples at sampleRate. Blank text, or text with no character in the VITS
   * vocabulary, gives an empty array. A call waits while another holds the lock. It throws
   * IllegalStateException after release and IllegalArgumentException for an unknown voice or
   * language. The legacy path ignores language.
   */
  fun speak(
    text: String,
    voice: String = FEMALE_VOICE,
    language: String = KANNADA_LANGUAGE,
  ): FloatArray {
    synchronized(lock) {
      check(!_released) { "KannadaVoice has been released" }
      // The blank check comes before backend dispatch, so blank text never triggers a model load.
      if (text.isBlank()) return FloatArray(0)
      return if (useLegacyIndicTinyTts) speakLegacy(text, voice)
      else speakVits(text, voice, language)
    }
  }

  private fun speakVits(text: String, voice: String, language: String): FloatArray {
    val normalizedVoice = normalizeVoice(voice)
    val normalizedLanguage = normalizeLanguage(language)
    val entry = VOICE_TABLE[normalizedLanguage to normalizedVoice]
      ?: throw IllegalArgumentException("Unsupported voice table key: language='$normalizedLanguage', voice='$normalizedVoice'")
    ensureVitsLoaded(entry)
    val normalized = normalizeIndic(text)
    // Only Kannada text goes through KannadaNumbers.convert; Hindi text skips it.
    val indicText = if (normalizedLanguage == KANNADA_LANGUAGE) KannadaNumbers.convert(normalized) else normalized
    // vitsTokens is non-null here because ensureVitsLoaded has just set it or thrown.
    val tokens = tokenizeVits(indicText, vitsTokens!!, vitsBlankId)
    // The array always ends with a blank, so a size of 1 means no character of the text was in the
    // vocabulary and nothing is synthesized.
    if (tokens.size <= 1) return FloatArray(0)
    // Both runners get the same three float settings. Rasa also takes the entry's speaker and
    // emotion ids, which are 9 and 0 for the Kannada male voice.
    val raw = when (entry.runner) {
      VitsRunnerKind.SYSPIN -> withBoostedSynthesisPriority {
        VoiceOrtBridge.nativeRunSyspinVits(vitsHandle, tokens, 0.667f, 1f, 0.8f)
      }
      VitsRunnerKind.RASA -> withBoostedSynthesisPriority {
        VoiceOrtBridge.nativeRunRasaVits(
          vitsHandle, tokens, 0.667f, 1f, 0.8f, entry.speakerId, entry.emotionId,
        )
      }
    }
    // SYSPIN entries declare 22050 Hz, so their output is stretched to 24000 Hz. The Rasa entry
    // already declares 24000 and is returned as it is.
    return when (entry.runner) {
      VitsRunnerKind.SYSPIN -> resampleLinear(raw, entry.nativeSampleRate, TARGET_SAMPLE_RATE)
      VitsRunnerKind.RASA -> raw
    }
  }

  /** Loaded model state. Only one VITS session is alive at once. */
  private var vitsHandle: Long = 0L
  /**
   * Blank id taken from tokens.txt, or the entry's default when the file has no "_" line.
   */
  private var vitsBlankId: Long = 0L
  private var vitsTokens: Map<Char, Long>? = null
  /**
   * The entry the live handle was built for; it stays null after a failed load.
   */
  private var vitsLoadedEntry: VoiceEntry? = null

  /**
   * Single-model load+cache, keyed by (language, voice). The previous session
   * is released first so only one voice stays loaded. Returns the load time
   * in ms, or 0 if the entry is already loaded.
   */
  private fun ensureVitsLoaded(entry: VoiceEntry): Long {
    // Cache hit when the handle is live and the entry is equal. VoiceEntry is a data class, so
    // entries with equal field values count as the same.
    if (vitsHandle != 0L && vitsLoadedEntry == entry) return 0L

    // Frees the old session before loading the new one so two models never hold memory together.
    // If the load below fails, the instance is left with no model, not with the old one.
    if (vitsHandle != 0L) {
      VoiceOrtBridge.nativeReleaseVits(vitsHandle)
      vitsHandle = 0L
      vitsLoadedEntry = null
      vitsBlankId = 0L
      vitsTokens = null
    }

    val folderName = entry.folderName
    // When no downloaded folder qualifies, falls back to modelDir/tts/<folder> so the checks below
    // report a concrete missing path.
    val dir = resolveVoiceDir(entry.language, entry.voice, modelDir, fallbackModelDir)
      ?: File(modelDir, "tts/$folderName")
    val modelPath = File(dir, "model.onnx")
    val tokensPath = File(dir, "tokens.txt")
    require(modelPath.exists()) { "Missing voice model: ${modelPath.absolutePath}" }
    require(tokensPath.exists()) { "Missing voice tokens: ${tokensPath.absolutePath}" }
    val start = SystemClock.elapsedRealtime()
    // Tokens are parsed before the native load, so loadMs covers both steps.
    val (tokens, blankId) = loadTokens(tokensPath, entry.defaultBlankId)
    vitsTokens = tokens
    vitsBlankId = blankId
    vitsHandle = withBoostedSynthesisPriority {
      VoiceOrtBridge.nativeCreateVits(modelPath.absolutePath, threads)
    }
    val loadMs = SystemClock.elapsedRealtime() - start
    // On failure the handle is still 0 and vitsLoadedEntry still null, so the next call retries
    // the load instead of hitting the cache.
    require(vitsHandle != 0L) { "Failed to load VITS model: ${modelPath.absolutePath}" }
    vitsLoadedEntry = entry
    Log.i(
      TAG,
      "VITS_LOADED: voice=$folderName lang=${entry.language} gender=${entry.voice} threads=$threads loadMs=$loadMs dir=${dir.absolutePath}",
    )
    return loadMs
  }

  /** Parse "<symbol>\t<id>\n" lines. Last numeric column is the token id. */
  private fun loadTokens(file: File, defaultBlankId: Long): Pair<Map<Char, Long>, Long> {
    val ids = HashMap<Char, Long>(1024)
    // Kept when the file has no "_" line.
    var blankId = defaultBlankId
    // The symbol is column 0 and the id is the last column, so any middle columns are ignored.
    // Lines without a tab or with a non-numeric id are skipped. Only symbols of one UTF-16 char
    // enter the map. Example: "_\t0" sets blankId to 0 and maps '_' to 0. A repeated symbol keeps
    // the id from its later line.
    file.forEachLine(Charsets.UTF_8) { line ->
      val parts = line.split('\t')
      if (parts.size < 2) return@forEachLine
      val symbol = parts[0]
      val id = parts.last().trim().toLongOrNull() ?: return@forEachLine
      if (symbol == "_") blankId = id
      if (symbol.length == 1) ids[symbol[0]] = id
    }
    return ids to blankId
  }

  /** NFC normalize. The VITS char vocab doesn't carry zero-width joiners, so strip them. */
  private fun normalizeIndic(raw: String): String {
    // NFC comes first so composed forms match the single-char vocabulary. Then the INVISIBLE_RE
    // characters are removed, one two-code-point sequence is replaced by a single code point, and
    // surrounding whitespace is trimmed.
    val nfc = Normalizer.normalize(raw, Normalizer.Form.NFC)
    return INVISIBLE_RE.replace(nfc, "").replace("\u0cc2\u0cd5", "\u0ccb").trim()
  }

  /** Map text → [blank, t1, blank, t2, blank, …] matching the VITS add_blank convention. */
  private fun tokenizeVits(text: String, tokens: Map<Char, Long>, blankId: Long): LongArray {
    // A capacity of 2n+1 covers the case where every character is known.
    val out = ArrayList<Long>(text.length * 2 + 1)
    for (c in text) {
      // Characters missing from the vocabulary are skipped without error. Example: "ab" with a→5,
      // b→7 and blank 0 gives [0,5,0,7,0]; an unknown character between them adds nothing.
      val id = tokens[c] ?: continue
      out += blankId
      out += id
    }
    out += blankId
    return out.toLongArray()
  }

  /** Linear-interpolation resample. */
  private fun resampleLinear(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
    if (input.isEmpty() || srcRate == dstRate) return input
    // Example: 22050 samples going from 22050 to 24000 Hz give round(22050*24000/22050)=24000
    // output samples.
    val outLen = (input.size.toDouble() * dstRate / srcRate).roundToInt()
    // With one output sample the ratio below would divide by zero, so such tiny inputs give an
    // empty array.
    if (outLen <= 1) return FloatArray(0)
    val out = FloatArray(outLen)
    // The ratio maps the first and last output samples exactly onto the first and last input
    // samples. Example: 4 inputs to 7 outputs gives ratio 0.5, so output 3 reads index 1.5,
    // halfway between inputs 1 and 2.
    val ratio = (input.size - 1).toDouble() / (outLen - 1)
    for (i in 0 until outLen) {
      val srcPos = i * ratio
      val srcIdx = srcPos.toInt()
      val frac = (srcPos - srcIdx).toFloat()
      val a = input[srcIdx]
      // At the last output srcIdx reaches the final input, so the following sample is clamped to
      // it.
      val b = if (srcIdx + 1 < input.size) input[srcIdx + 1] else a
      out[i] = a + (b - a) * frac
    }
    return out
  }

  /**
   * Synthesizes chunk by chunk. The text encoder gives per-phoneme means and log durations, and
   * the durations spread the means over frames. The flow decoder refines Gaussian noise, and the
   * vocoder turns the denormalized mel into samples. The chunks are then joined with silence.
   */
  private fun speakLegacy(text: String, voice: String): FloatArray {
    check(nativeHandle != 0L) { "KannadaVoice has been released" }
    val fe = frontend ?: error("Legacy frontend not initialized")
    // Uses the caller's voice key exactly as given, while the VITS path trims and lowercases it.
    val voiceName = voices[voice]
      ?: throw IllegalArgumentException("Unknown voice '$voice'; available: ${voices.keys}")
    val speakerId = speakerIds[voiceName] ?: throw IllegalArgumentException("Missing speaker id for '$voiceName'")
    val lengthScale = lengthScaleBySpeaker[voiceName] ?: 1f
    val normalized = fe.normalize(text)
    val chunks = fe.chunks(normalized)
    if (chunks.isEmpty()) return FloatArray(0)

    // Example: 0.15 s at 24000 Hz gives 3600 zero samples between chunks.
    val pauseSamples = (pauseSec * sampleRate).toInt().coerceAtLeast(0)
    val pieces = ArrayList<FloatArray>(chunks.size * 2)
    var totalSamples = 0

    for (chunk in chunks) {
      val tokenIds = fe.toTokenIds(chunk)
      require(tokenIds.size <= maxTokens) { "Token count ${tokenIds.size} exceeds max_tokens $maxTokens" }

      val teOut = VoiceOrtBridge.nativeRunTextEncoder(nativeHandle, tokenIds, langId, speakerId, styleId)
      // teOut holds three arrays: mu, channel-major as [channel*tPhon+phoneme]; log durations per
      // phoneme; and the encoder mask, which is passed to the decoder.
      val mu = teOut[0]
      val logDuration = teOut[1]
      val mask = teOut[2]
      val tPhon = tokenIds.size
      val duration = FloatArray(tPhon)
      var mFrames = 0.0
      for (t in 0 until tPhon) {
        // Each phoneme lasts ceil(exp(logDuration)) frames times lengthScale. Example: a log
        // duration of 1.0 gives ceil(2.718)=3, and a scale of 1.2 makes that 3.6.
        duration[t] = ceil(exp(logDuration[t].toDouble())).toFloat() * lengthScale
        mFrames += duration[t]
      }
      // Fractional totals are truncated, and a total under 1 becomes 1. Chunks shorter than
      // MIN_FRAMES are skipped and produce neither audio nor a pause.
      val frameCount = max(mFrames.toFloat(), 1f).toInt()
      if (frameCount < MIN_FRAMES) continue

      // Rounds up to a multiple of frameMultiple. Example: 7 frames with multiple 2 become 8.
      val tPadded = ((frameCount + frameMultiple - 1) / frameMultiple) * frameMultiple
      val cumulative = FloatArray(tPhon)
      var running = 0.0
      // cumulative[t] is the frame where phoneme t ends, so frame f belongs to the first phoneme
      // whose end is greater than f.
      for (t in 0 until tPhon) { running += duration[t]; cumulative[t] = running.toFloat() }
      val latent = FloatArray(nChannels * tPadded)
      val frameMask = FloatArray(tPadded)
      // Frames past frameCount or past the last phoneme's end get mask 0, and the next loop leaves
      // their latent values at zero.
      for (f in 0 until tPadded) {
        var t = 0
        while (t < tPhon && cumulative[t] <= f) t++
        frameMask[f] = if (t < tPhon && f < frameCount) 1f else 0f
      }
      // Copies the mean of each valid frame's phoneme into every channel. The phoneme scan
      // restarts at 0 for each frame, so the cost grows with frames times phonemes.
      for (f in 0 until tPadded) {
        if (frameMask[f] <= 0f) continue
        var t = 0
        while (t < tPhon && cumulative[t] <= f) t++
        if (t >= tPhon) continue
        for (c in 0 until nChannels) latent[c * tPadded + f] = mu[c * tPhon + t]
      }

      val decPriorLen = nChannels * tPadded
      // Noise is scaled by temperature; with a seed, the same text gives the same waveform.
      val decPrior = FloatArray(decPriorLen) { rng.nextGaussian().toFloat() * temperature }
      val dec = VoiceOrtBridge.nativeRunFlowDecoder(nativeHandle, latent, frameMask, mask, decPrior, nChannels, tPadded, nTimesteps)
      // dec uses the padded layout [c*tPadded+f], and the copy below repacks it densely as
      // [c*frameCount+f] for the vocoder.
      val melLen = nChannels * frameCount
      val mel = FloatArray(melLen)
      for (c in 0 until nChannels) {
        val srcOff = c * tPadded
        val dstOff = c * frameCount
        // Undoes mel normalization and drops the padded frames, keeping frameCount per channel.
        for (f in 0 until frameCount) mel[dstOff + f] = dec[srcOff + f] * melStd + melMean
      }
      val wav = VoiceOrtBridge.nativeRunVocoder(nativeHandle, mel, nChannels, frameCount, nFft, hopLength, paddingCenter)
      // Silence goes only between emitted chunks, never before the first or after the last.
      if (pieces.isNotEmpty() && pauseSamples > 0) {
        pieces.add(FloatArray(pauseSamples)); totalSamples += pauseSamples
      }
      pieces.add(wav); totalSamples += wav.size
    }

    // All pieces are copied into one array sized in advance; if every chunk was skipped, the
    // result is empty.
    val output = FloatArray(totalSamples)
    var off = 0
    for (piece in pieces) { piece.copyInto(output, off); off += piece.size }
    return output
  }

  /**
   * Writes a 44-byte RIFF header for mono 16-bit PCM at sampleRate, then the samples,
   * little-endian. Example: 24000 samples give 48000 data bytes and a RIFF size field of 36+48000.
   */
  fun saveWav(samples: FloatArray, file: File) {
    file.parentFile?.mkdirs()
    val pcmSize = samples.size * 2
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.put('R'.code.toByte()); header.put('I'.code.toByte())
    header.put('F'.code.toByte()); header.put('F'.code.toByte())
    header.putInt(36 + pcmSize)
    header.put('W'.code.toByte()); header.put('A'.code.toByte())
    header.put('V'.code.toByte()); header.put('E'.code.toByte())
    header.put('f'.code.toByte()); header.put('m'.code.toByte())
    header.put('t'.code.toByte()); header.put(' '.code.toByte())
    // fmt chunk size 16, format 1 (PCM), one channel.
    header.putInt(16); header.putShort(1); header.putShort(1)
    // Byte rate is sampleRate*2 because each frame is one 2-byte sample.
    header.putInt(sampleRate); header.putInt(sampleRate * 2)
    // Block align 2, 16 bits per sample.
    header.putShort(2); header.putShort(16)
    header.put('d'.code.toByte()); header.put('a'.code.toByte())
    header.put('t'.code.toByte()); header.put('a'.code.toByte())
    header.putInt(pcmSize)

    val pcm = ByteBuffer.allocate(pcmSize).order(ByteOrder.LITTLE_ENDIAN)
    for (sample in samples) {
      var s = sample
      // Out-of-range samples are clipped to [-1, 1] so the scaled value fits in a short.
      if (s < -1f) s = -1f
      if (s > 1f) s = 1f
      // Truncates toward zero, so -1 maps to -32767, not -32768.
      pcm.putShort((s * Short.MAX_VALUE).toInt().toShort())
    }

    // Overwrites any existing file; use closes the stream even if a write throws.
    BufferedOutputStream(FileOutputStream(file)).use { out ->
      out.write(header.array()); out.write(pcm.array()); out.flush()
    }
  }

  /**
   * Takes the same lock, so it waits for a speak in progress. Handles are zeroed after being
   * freed, so a second call frees nothing.
   */
  fun release() {
    synchronized(lock) {
      _released = true
      if (vitsHandle != 0L) {
        VoiceOrtBridge.nativeReleaseVits(vitsHandle)
        vitsHandle = 0L; vitsLoadedEntry = null; vitsBlankId = 0L; vitsTokens = null
      }
      if (nativeHandle != 0L) {
        VoiceOrtBridge.nativeRelease(nativeHandle)
        nativeHandle = 0L
      }
    }
  }

  /**
   * Picks which native run call speakVits makes and whether the output is resampled.
   */
  internal enum class VitsRunnerKind { SYSPIN, RASA }

  /**
   * Maps a (language, voice) pair to its on-disk voice folder, the VITS
   * runner used for it, the tokenizer's default blank id, its native sample
   * rate and, for the Rasa runner, its speaker and emotion ids.
   */
  internal data class VoiceEntry(
    val language: String,
    val voice: String,
    val folderName: String,
    val runner: VitsRunnerKind,
    val defaultBlankId: Long,
    val nativeSampleRate: Int,
    val speakerId: Long = 0L,
    val emotionId: Long = 0L,
  )

  companion object {
    private const val TAG = "SottoKannadaVoice"
    /**
     * SharedPreferences keys in PREFS_NAME for the chosen thread count and for whether it was
     * measured.
     */
    const val KEY_VOICE_THREADS = "kannada_voice_threads"
    const val KEY_VOICE_THREADS_MEASURED = "kannada_voice_threads_measured"
    const val PREFS_NAME = "sotto_ime_state"

    /**
     * Thread settings are clamped to MIN_THREADS..MAX_THREADS both when read and when saved.
     */
    const val DEFAULT_THREADS = 4
    const val MIN_THREADS = 1
    const val MAX_THREADS = 8

    /** Thread counts to benchmark. */
    val BENCHMARK_THREAD_COUNTS = intArrayOf(4, 6, 8)

    const val FEMALE_VOICE = "female"
    const val MALE_VOICE = "male"
    const val KANNADA_LANGUAGE = "kn"
    const val HINDI_LANGUAGE = "hi"

    private const val TARGET_SAMPLE_RATE = 24000
    private const val SYSPIN_SAMPLE_RATE = 22050

    /** Minimum frame count for a legacy chunk to be synthesized. */
    private const val MIN_FRAMES = 2

    /** Default VITS blank token for `syspin-kn-female`. */
    private const val SYSPIN_BLANK_ID: Long = 81L
    /** Default VITS blank token for `syspin-hi-female`. */
    private const val SYSPIN_HI_FEMALE_BLANK_ID: Long = 121L
    /** Default VITS blank token for `syspin-hi-male`. */
    private const val SYSPIN_HI_MALE_BLANK_ID: Long = 119L
    /** Blank, speaker and emotion ids for `vits-rasa-13`. */
    private const val RASA_BLANK_ID: Long = 0L
    /**
     * Passed to the Rasa runner for the Kannada male entry.
     */
    private const val RASA_MALE_SPEAKER_ID: Long = 9L
    private const val RASA_DEFAULT_EMOTION_ID: Long = 0L

    /**
     * Characters that normalizeIndic strips before tokenization.
     */
    private val INVISIBLE_RE = Regex("[\u200B\uFEFF\u2060\u00AD\u200C\u200D]")

    /**
     * Root for models when the constructor gets no modelDir.
     */
    val DEFAULT_MODEL_DIR = File("/sdcard/Download/raldarel/models")

    /** Voice routing table keyed by (language, voice). */
    private val VOICE_TABLE: Map<Pair<String, String>, VoiceEntry> = mapOf(
      (KANNADA_LANGUAGE to FEMALE_VOICE) to VoiceEntry(
        language = KANNADA_LANGUAGE,
        voice = FEMALE_VOICE,
        folderName = "syspin-kn-female",
        runner = VitsRunnerKind.SYSPIN,
        defaultBlankId = SYSPIN_BLANK_ID,
        nativeSampleRate = SYSPIN_SAMPLE_RATE,
      ),
      (KANNADA_LANGUAGE to MALE_VOICE) to VoiceEntry(
        language = KANNADA_LANGUAGE,
        voice = MALE_VOICE,
        folderName = "vits-rasa-13",
        runner = VitsRunnerKind.RASA,
        defaultBlankId = RASA_BLANK_ID,
        nativeSampleRate = TARGET_SAMPLE_RATE,
        speakerId = RASA_MALE_SPEAKER_ID,
        emotionId = RASA_DEFAULT_EMOTION_ID,
      ),
      (HINDI_LANGUAGE to FEMALE_VOICE) to VoiceEntry(
        language = HINDI_LANGUAGE,
        voice = FEMALE_VOICE,
        folderName = "syspin-hi-female",
        runner = VitsRunnerKind.SYSPIN,
        defaultBlankId = SYSPIN_HI_FEMALE_BLANK_ID,
        nativeSampleRate = SYSPIN_SAMPLE_RATE,
      ),
      (HINDI_LANGUAGE to MALE_VOICE) to VoiceEntry(
        language = HINDI_LANGUAGE,
        voice = MALE_VOICE,
        folderName = "syspin-hi-male",
        runner = VitsRunnerKind.SYSPIN,
        defaultBlankId = SYSPIN_HI_MALE_BLANK_ID,
        nativeSampleRate = SYSPIN_SAMPLE_RATE,
      ),
    )

    /**
     * Accepts only female or male after trimming and lowercasing; " Male " becomes "male", and
     * anything else throws.
     */
    fun normalizeVoice(voice: String): String {
      return when (voice.trim().lowercase()) {
        FEMALE_VOICE -> FEMALE_VOICE
        MALE_VOICE -> MALE_VOICE
        else -> throw IllegalArgumentException("Unknown voice '$voice'; expected 'female' or 'male'")
      }
    }

    /**
     * Maps aliases to kn or hi after trimming and lowercasing. An empty or whitespace-only name
     * counts as Kannada.
     */
    fun normalizeLanguage(language: String): String {
      return when (language.trim().lowercase()) {
        "", KANNADA_LANGUAGE, "kan", "kannada", "kan_knda" -> KANNADA_LANGUAGE
        HINDI_LANGUAGE, "hin", "hindi", "hin_deva" -> HINDI_LANGUAGE
        else -> throw IllegalArgumentException("Unknown language '$language'; expected '$KANNADA_LANGUAGE' or '$HINDI_LANGUAGE'")
      }
    }

    /** Subdirectory under models/ for the (language, voice) snapshot, or null. */
    fun voiceFolderName(language: String, voice: String = FEMALE_VOICE): String? {
      // Unknown names give null here instead of throwing.
      val normalizedLanguage = runCatching { normalizeLanguage(language) }.getOrNull() ?: return null
      val normalizedVoice = runCatching { normalizeVoice(voice) }.getOrNull() ?: return null
      return VOICE_TABLE[normalizedLanguage to normalizedVoice]?.folderName
    }

    /**
     * On-disk snapshot directory for the (language, voice) pair, or null if
     * not downloaded. Checks `tts/<folder>` and `<folder>` under modelDir,
     * then under fallbackModelDir; a directory counts only if it holds
     * non-empty model.onnx and tokens.txt files.
     */
    fun resolveVoiceDir(
      language: String,
      voice: String = FEMALE_VOICE,
      modelDir: File = DEFAULT_MODEL_DIR,
      fallbackModelDir: File? = null,
    ): File? {
      val folder = voiceFolderName(language, voice) ?: return null
      val candidates = buildList {
        add(File(modelDir, "tts/$folder"))
        add(File(modelDir, folder))
        if (fallbackModelDir != null) {
          add(File(fallbackModelDir, "tts/$folder"))
          add(File(fallbackModelDir, folder))
        }
      }
      // Zero-length files are rejected, so an empty model.onnx or tokens.txt does not make a
      // folder count.
      return candidates.firstOrNull { d ->
        val model = File(d, "model.onnx")
        val tokens = File(d, "tokens.txt")
        model.exists() && model.length() > 0L && tokens.exists() && tokens.length() > 0L
      }
    }

    /**
     * A stored value outside 1..8 is clamped; with no stored value the result is 4.
     */
    fun preferredThreads(context: Context): Int {
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      return prefs.getInt(KEY_VOICE_THREADS, DEFAULT_THREADS)
        .coerceIn(MIN_THREADS, MAX_THREADS)
    }

    /**
     * Clamps before storing and marks the count as measured; commit writes synchronously on the
     * calling thread.
     */
    fun savePreferredThreads(context: Context, threads: Int) {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putInt(KEY_VOICE_THREADS, threads.coerceIn(MIN_THREADS, MAX_THREADS))
        .putBoolean(KEY_VOICE_THREADS_MEASURED, true)
        .commit()
    }
  }
}
