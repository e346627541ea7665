/*
 * Runs a test harness for the input method: the launch intent picks one of four modes. By default
 * it benchmarks speech-to-text over up to five WAV clips with two model files, logging load time,
 * per-clip latency, resident memory and transcripts. The "harper_probe" extra runs three sample
 * sentences through HarperBridge, "notepad_mode" shows a text field and raises the soft keyboard,
 * and ACTION_PLAY_ACOUSTIC_WAV plays one or two WAV files through the speaker. Blocking work runs
 * on worker threads, which post final text back with runOnUiThread.
 */
package com.raldarel.ime

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.raldarel.ime.text.HarperBridge
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread

class SpikeBenchmarkActivity : Activity() {

    companion object {
        /**
         * Every Log call in this class uses this tag, so filtering logcat on it collects all
         * benchmark, probe, notepad and playback output.
         */
        private const val TAG = "SottoPhase1Spike"
        
        // Vocabulary prompt passed to the prompted benchmark rows
        const val VOCAB_SHORT_PROMPT_128 = "Terms used in this dictation: AntiGravity, Antigravity, Gemma, CLI, json, Kannada, DeepSeek, Chrome, Notepad, Argon, bun, Astro."
        
        // The five clips to evaluate
        val OPERATOR_5_CLIPS = listOf(
            "adfa6da6-acf0-43a5-a676-84b7488cbf17.wav",
            "e632dba4-f57d-46e4-8899-f1f3f653bb89.wav",
            "7378d956-9452-44bb-9dbd-4e5f76f6d0a9.wav",
            "a4a7ea9b-8f7f-446c-8c25-fe2271e35869.wav",
            "ff69593f-d844-49d0-b25a-847359d077b8.wav"
        )
        /**
         * Read in onCreate together with the extras "wav1", "wav2" and "pause_ms".
         */
        const val ACTION_PLAY_ACOUSTIC_WAV = "com.raldarel.ime.ACTION_PLAY_ACOUSTIC_WAV"
    }

    /**
     * The mode checks run in order with early returns: notepad_mode wins over harper_probe, which
     * wins over the play action, and the benchmark runs only when none match.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force display on and request keyguard dismissal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            km?.requestDismissKeyguard(this, null)
        }
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // Alternate modes selected by intent extras
        if (intent?.getBooleanExtra("notepad_mode", false) == true) {
            setupNotepadMode()
            return
        }
        if (intent?.getBooleanExtra("harper_probe", false) == true) {
            runHarperProbe()
            return
        }
        if (intent?.action == ACTION_PLAY_ACOUSTIC_WAV) {
            // A missing "wav1" becomes an empty path, whose File does not exist, so nothing plays;
            // a missing "pause_ms" defaults to 0, which also skips wav2.
            playAcousticWavOutSpeaker(intent.getStringExtra("wav1") ?: "", intent.getStringExtra("wav2"), intent.getLongExtra("pause_ms", 0L))
            return
        }


        // Show simple UI during execution
        val tv = TextView(this).apply {
            text = "RaldaRel Phase 1 Spike running... Check logcat tag $TAG."
            setPadding(32, 32, 32, 32)
        }
        val scroll = ScrollView(this).apply { addView(tv) }
        setContentView(scroll)

        // Model loading and transcription block, so the suite runs on a worker thread; tv is
        // passed in only for the final status update.
        thread(name = "SottoSpikeRunner") {
            runBenchmarkSuite(tv)
        }
    }

    private fun runHarperProbe() {
        val tv = TextView(this).apply {
            text = "RaldaRel Harper JNI probe running..."
            setPadding(32, 32, 32, 32)
        }
        val scroll = ScrollView(this).apply { addView(tv) }
        setContentView(scroll)

        thread(name = "SottoHarperProbe") {
            val out = StringBuilder()
            // Availability, version and status are read once and logged before any sentence is
            // checked.
            val available = HarperBridge.isAvailable
            val version = HarperBridge.engineVersion
            val statusLabel = HarperBridge.statusLabel(true)
            Log.i(TAG, "HARPER_PROBE_START: available=$available version=\"$version\" status=\"$statusLabel\"")
            out.appendLine("available=$available version=$version status=$statusLabel")

            val samples = listOf(
                "I have an big meeting tomorrow morning.",
                "She dont want to miss the train.",
                "Their going to the market."
            )
            // Each sentence is linted and rewritten independently; only the lint count is logged,
            // not the lints themselves.
            samples.forEach { sentence ->
                val lints = HarperBridge.checkLints(sentence)
                val rewritten = HarperBridge.apply(sentence)
                Log.i(TAG, "HARPER_PROBE_SENTENCE: before=\"$sentence\" -> after=\"$rewritten\" lints=${lints.size}")
                out.appendLine("$sentence -> $rewritten")
            }
            Log.i(TAG, "HARPER_PROBE_END")
            // The accumulated text is shown once, after all three sentences finish.
            runOnUiThread { tv.text = out.toString() }
        }
    }

    private fun setupNotepadMode() {
        // Minimal Notepad view layout
        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        val header = TextView(this).apply {
            text = "RaldaRel Phase 3 Live Dictation Notepad"
            textSize = 18f
            setPadding(8, 8, 8, 16)
        }
        val edit = EditText(this).apply {
            hint = "Dictated text appears here at the caret..."
            textSize = 18f
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            minLines = 10
            isFocusable = true
            isFocusableInTouchMode = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {}
            })
        }
        ll.addView(header)
        // A height of 0 with weight 1.0 lets the EditText take all vertical space left under the
        // header.
        ll.addView(edit, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ))
        setContentView(ll)

        // Focus the edit text and show keyboard
        edit.postDelayed({
            // Deferred 300 ms after setContentView so the field is in the window when focus and
            // soft input are requested.
            edit.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED)
            Log.i(TAG, "NOTEPAD_READY: EditText focused and soft input requested")
        }, 300)
    }

    /**
     * Playback gets its own thread because playSingleWav sleeps for the length of each clip; any
     * exception is logged and ends the sequence without rethrowing.
     */
    private fun playAcousticWavOutSpeaker(wavPath1: String, wavPath2: String?, pauseMs: Long) {
        thread(name = "SottoAcousticFeeder") {
            try {
                playSingleWav(File(wavPath1))
                // wav2 plays only if it is non-blank, exists and pauseMs is positive; for example
                // pause_ms=0 plays wav1 alone.
                if (wavPath2 != null && wavPath2.isNotBlank() && File(wavPath2).exists() && pauseMs > 0) {
                    Log.i(TAG, "ACOUSTIC_FEED: pausing ${pauseMs}ms between wav1 and wav2")
                    Thread.sleep(pauseMs)
                    playSingleWav(File(wavPath2))
                }
            } catch (e: Throwable) {
                Log.w(TAG, "playAcousticWavOutSpeaker error: ${e.message}")
            }
        }
    }

    private fun playSingleWav(file: File) {
        // A missing file returns silently, so the caller continues as if it had played.
        if (!file.exists()) return
        // The whole file is read into memory, with its length narrowed to Int for the array size.
        val data = RandomAccessFile(file, "r").use { raf ->
            val bytes = ByteArray(raf.length().toInt())
            raf.readFully(bytes)
            bytes
        }
        // Skips the fixed 44-byte header of a canonical PCM WAV without reading its format fields;
        // the audio is assumed to be 16 kHz, 16-bit mono as configured below. A file of 44 bytes
        // or fewer has no samples and returns.
        val pcmStart = 44
        if (data.size <= pcmStart) return
        val pcmBytes = data.copyOfRange(pcmStart, data.size)

        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
        
        // MODE_STATIC with a buffer at least the size of the clip lets the whole clip go in one
        // write before play.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build()
            )
            .setBufferSizeInBytes(Math.max(minBuffer, pcmBytes.size))
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
            
        // In static mode the data must be written before play() starts.
        track.write(pcmBytes, 0, pcmBytes.size)
        track.play()
        
        // Wait for playback to complete (32 bytes per ms of 16 kHz 16-bit mono)
        val durationMs = pcmBytes.size / 32
        // 16000 samples/s × 2 bytes = 32 bytes per ms, so 64,000 PCM bytes give 2000 ms and a 2150
        // ms sleep; the extra 150 ms is margin before stop().
        Thread.sleep(durationMs + 150L)
        track.stop()
        track.release()
    }

    /**
     * Order: baseline memory, clip loading, tiny model load, priming, rows 1–3, free, then the
     * optional q5_1 model with rows 4A/4B and free.
     */
    private fun runBenchmarkSuite(tv: TextView) {
        val baseDir = File("/data/local/tmp/raldarel")
        val tinyModel = File(baseDir, "ggml-tiny.en.bin")
        val tinyQ5Model = File(baseDir, "ggml-tiny.en-q5_1.bin")

        Log.i(TAG, "=== RALDAREL PHASE 1 SPIKE START ===")
        Log.i(TAG, "PROMPT_LEN=128 PROMPT='$VOCAB_SHORT_PROMPT_128'")
        // Memory is logged before any model load so later vm_rss_kb values can be compared to it.
        Log.i(TAG, "VM_RSS_BEFORE_LOAD_KB=${WhisperJniBridge.readVmRssKb()}")

        // Only the tiny model is required; the q5_1 file is optional and checked later.
        if (!tinyModel.exists()) {
            Log.e(TAG, "ABORT: Model not found at ${tinyModel.absolutePath}")
            return
        }

        // Load and cache the 5 operator clips
        val clipsData = OPERATOR_5_CLIPS.mapNotNull { clipFilename ->
            val clipFile = File(baseDir, clipFilename)
            // Missing clips are logged and dropped, so rows run on the remaining clips. If all are
            // missing, each row logs only its SUMMARY, with max 0 reported as PASS.
            if (!clipFile.exists()) {
                Log.e(TAG, "Missing clip: ${clipFile.absolutePath}")
                null
            } else {
                // Each clip is decoded once and reused by every row and both models, so file
                // reading stays out of the timed latency.
                Pair(clipFilename, WhisperJniBridge.readWav16kMono(clipFile))
            }
        }

        // 1. ROW 1 & 2 & 3: Using whisper ggml-tiny.en.bin
        val tinyColdStart = SystemClock.elapsedRealtime()
        // The measured cold_load_ms covers only initContext, including reading the model file.
        val tinyContext = WhisperJniBridge.initContext(tinyModel.absolutePath)
        val tinyLoadMs = SystemClock.elapsedRealtime() - tinyColdStart
        Log.i(TAG, "MODEL_LOAD model=ggml-tiny.en.bin cold_load_ms=$tinyLoadMs vm_rss_kb=${WhisperJniBridge.readVmRssKb()}")

        // A 0 handle is treated as a failed load: rows 1–3 are skipped, but the q5_1 model is
        // still tried.
        if (tinyContext != 0L) {
            // Priming to clear cold start artifacts
            if (clipsData.isNotEmpty()) {
                // The first clip is transcribed once with no prompt and its result discarded, so
                // the first timed clip in ROW1 is not measured cold.
                val primePcm = clipsData.first().second
                WhisperJniBridge.transcribePcm(tinyContext, primePcm, "", WhisperJniBridge.computeDynamicAudioCtx(primePcm.size), 4, "en")
            }

            runRow("ROW1_TINY_CTX0_NOPROMPT", tinyContext, clipsData, prompt = "", useDynamicCtx = false)
            runRow("ROW2_TINY_CTX0_PROMPT128", tinyContext, clipsData, prompt = VOCAB_SHORT_PROMPT_128, useDynamicCtx = false)
            runRow("ROW3_TINY_DYNCTX_PROMPT128", tinyContext, clipsData, prompt = VOCAB_SHORT_PROMPT_128, useDynamicCtx = true)
            
            // Freed before the q5_1 model is loaded, so the two contexts are never held at once.
            WhisperJniBridge.freeContext(tinyContext)
        }

        // 2. ROW 4: Using whisper ggml-tiny.en-q5_1.bin
        if (tinyQ5Model.exists()) {
            val q5ColdStart = SystemClock.elapsedRealtime()
            val q5Context = WhisperJniBridge.initContext(tinyQ5Model.absolutePath)
            val q5LoadMs = SystemClock.elapsedRealtime() - q5ColdStart
            Log.i(TAG, "MODEL_LOAD model=ggml-tiny.en-q5_1.bin cold_load_ms=$q5LoadMs vm_rss_kb=${WhisperJniBridge.readVmRssKb()}")

            if (q5Context != 0L) {
                // There is no priming call here, so ROW4A's first clip runs on a freshly loaded
                // context.
                runRow("ROW4A_Q5_1_CTX0_PROMPT128", q5Context, clipsData, prompt = VOCAB_SHORT_PROMPT_128, useDynamicCtx = false)
                runRow("ROW4B_Q5_1_DYNCTX_PROMPT128", q5Context, clipsData, prompt = VOCAB_SHORT_PROMPT_128, useDynamicCtx = true)
                WhisperJniBridge.freeContext(q5Context)
            }
        } else {
            Log.w(TAG, "SKIP_Q5_1: ${tinyQ5Model.absolutePath} not present")
        }

        Log.i(TAG, "=== RALDAREL PHASE 1 SPIKE END ===")
        runOnUiThread {
            // Set only after every row finishes; all per-clip results stay in logcat.
            tv.text = "RaldaRel Phase 1 Spike complete. See logcat tag $TAG."
        }
    }

    /**
     * Transcribes each clip with the same context, prompt and context setting, logging one RESULT
     * line per clip and then one SUMMARY line based on the slowest clip.
     */
    private fun runRow(rowLabel: String, ctxPtr: Long, clips: List<Pair<String, FloatArray>>, prompt: String, useDynamicCtx: Boolean) {
        var maxLatency = 0L

        clips.forEach { (filename, pcm) ->
            val dynamicAudioCtx = if (useDynamicCtx) WhisperJniBridge.computeDynamicAudioCtx(pcm.size) else 0
            // Assumes 16 kHz samples: 48,000 floats give dur_s=3.000.
            val pcmSeconds = pcm.size / 16000.0
            
            // Timing brackets only transcribePcm; the RSS read and logging below fall outside it.
            val startMs = SystemClock.elapsedRealtime()
            val result = WhisperJniBridge.transcribePcm(
                ctxPtr,
                pcm,
                prompt,
                dynamicAudioCtx,
                4,
                "en"
            )
            val latencyMs = SystemClock.elapsedRealtime() - startMs
            // Only the maximum is kept, so a single slow clip decides the row's gate.
            if (latencyMs > maxLatency) maxLatency = latencyMs

            Log.i(
                TAG,
                "RESULT row=$rowLabel clip=$filename dur_s=${String.format("%.3f", pcmSeconds)} " +
                "audio_ctx=$dynamicAudioCtx latency_ms=$latencyMs rss_kb=${WhisperJniBridge.readVmRssKb()} text=\"${result.trim()}\""
            )
        }

        // The gate compares the slowest clip with 8000 ms inclusive: 8000 passes and 8001 fails.
        Log.i(TAG, "SUMMARY row=$rowLabel max_warm_ms=$maxLatency gate_8s=${if (maxLatency <= 8000) "PASS (<= 8000ms)" else "FAIL (> 8000ms)"}")
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
