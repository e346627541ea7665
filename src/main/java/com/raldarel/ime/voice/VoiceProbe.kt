/*
 * An Activity that, when launched, wakes and unlocks the screen, shows a text view and runs a
 * text-to-speech benchmark on a background thread. Intent extras choose the voice, language, text
 * and thread count. For each thread count, runProbe builds a fresh KannadaVoice, times preload and
 * speak, and samples process memory. The WAV from the fastest speak run stays on disk, and its
 * thread count can be saved as the preferred setting. A key=value report goes to a status file,
 * logcat and the screen, or a FAILED report if any step throws.
 */
package com.raldarel.ime.voice

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Diagnostic Activity. It runs the real KannadaVoice TTS pipeline on the device,
 * benchmarking one or more thread counts, and writes a WAV to /sdcard/Download and
 * a status file to app-private storage.
 */
class VoiceProbe : Activity() {

    companion object {
        private const val TAG = "SottoVoiceProbe"
        private const val OUT_WAV_PATH = "/sdcard/Download/raldarel/voice-probe.wav"
        private const val DEFAULT_VOICE = "female"
        private const val SAMPLE_SENTENCE =
            "ನಮಸ್ಕಾರ! ಇಂದು ಹವಾಮಾನ ತುಂಬಾ ಚೆನ್ನಾಗಿದೆ. ನನ್ನ ಮಾತು ಕೇಳಿಸುತ್ತದೆಯೇ?"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn only exist from API 27, so older devices rely on
        // the window flags below alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
            (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(this, null)
        }
        // These flags are added on every API level, so newer devices get both the method calls and
        // the deprecated flags.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        val tv = TextView(this).apply {
            text = "RaldaRel VoiceProbe running...\nWriting $OUT_WAV_PATH"
            textSize = 15f; setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(tv) })

        val voice = intent?.getStringExtra("voice")?.takeIf { it.isNotBlank() }
            ?: DEFAULT_VOICE
        val lang = intent?.getStringExtra("lang")?.takeIf { it.isNotBlank() }
            ?: KannadaVoice.KANNADA_LANGUAGE
        // A missing extra or a value of 0 or less means benchmark every count in
        // BENCHMARK_THREAD_COUNTS.
        val requestedThreads = intent?.getIntExtra("threads", 0) ?: 0
        // An explicit save_threads extra wins; otherwise the result is saved only for a full
        // benchmark. For example, threads=4 with no save_threads leaves the stored preference
        // unchanged.
        val saveThreads = if (intent?.hasExtra("save_threads") == true) {
            intent.getBooleanExtra("save_threads", false)
        } else {
            requestedThreads <= 0
        }
        val text = intent?.getStringExtra("text")?.takeIf { it.isNotBlank() }
            ?: SAMPLE_SENTENCE

        // Model loading and synthesis run off the UI thread, and runProbe posts every screen
        // update back through runOnUiThread.
        thread(name = "SottoVoiceProbeRunner") {
            runProbe(
                tv = tv,
                requestedVoice = voice,
                requestedLang = lang,
                requestedThreads = requestedThreads,
                shouldSaveThreads = saveThreads,
                text = text,
            )
        }
    }

    private fun runProbe(
        tv: TextView,
        requestedVoice: String,
        requestedLang: String,
        requestedThreads: Int,
        shouldSaveThreads: Boolean,
        text: String,
    ) {
        val statusFile = File(filesDir, "VOICE_PROBE.txt")
        val out = File(OUT_WAV_PATH)
        // Falls back to the raw voice string when voiceFolderName returns null; the name is used
        // only in logs and the report.
        val voiceName = KannadaVoice.voiceFolderName(requestedLang, requestedVoice)
            ?: requestedVoice
        val threadCounts = if (requestedThreads > 0) {
            // A single requested count is clamped into MIN_THREADS..MAX_THREADS.
            intArrayOf(requestedThreads.coerceIn(KannadaVoice.MIN_THREADS, KannadaVoice.MAX_THREADS))
        } else {
            KannadaVoice.BENCHMARK_THREAD_COUNTS
        }
        try {
            val results = ArrayList<ThreadBenchResult>(threadCounts.size)
            var winner: ThreadBenchResult? = null

            for (threads in threadCounts) {
                // Declared outside the try so the finally block can release the engine even when
                // preload or speak throws.
                var voice: KannadaVoice? = null
                try {
                    val loadStart = SystemClock.elapsedRealtime()
                    voice = KannadaVoice(this, threads = threads)
                    // The time since loadStart already covers the preload.
                    voice.preload(requestedVoice, requestedLang)
                    val loadMs = SystemClock.elapsedRealtime() - loadStart
                    val speakStart = SystemClock.elapsedRealtime()
                    val samples = voice.speak(text, requestedVoice, requestedLang)
                    val speakMs = SystemClock.elapsedRealtime() - speakStart
                    if (samples.isEmpty()) {
                        throw IllegalStateException("Voice returned 0 samples for threads=$threads")
                    }
                    // A non-positive sampleRate is treated as 24000 Hz, so 48000 samples give 2.00
                    // seconds.
                    val sr = if (voice.sampleRate > 0) voice.sampleRate else 24000
                    val seconds = samples.size.toDouble() / sr.toDouble()
                    val peakMb = readPeakRssMb()
                    // Only the fastest run so far overwrites the WAV on disk.
                    val shouldKeepWav = winner == null || speakMs < winner.speakMs
                    val bytes = if (shouldKeepWav) {
                        voice.saveWav(samples, out)
                        val size = if (out.exists()) out.length() else 0L
                        // 44 bytes is treated as the header size, so a file of 44 bytes or fewer
                        // counts as holding no audio.
                        if (size <= 44L) throw IllegalStateException("WAV file missing or empty: bytes=$size")
                        size
                    } else {
                        // Runs that don't win are never written, so their size is estimated at 2
                        // bytes per sample plus the header: 48000 samples give 96044.
                        44L + samples.size * 2L
                    }
                    val result = ThreadBenchResult(
                        threads = threads,
                        loadMs = loadMs,
                        speakMs = speakMs,
                        seconds = seconds,
                        peakMb = peakMb,
                        bytes = bytes,
                    )
                    results += result
                    if (shouldKeepWav) winner = result
                    Log.i(
                        TAG,
                        "VOICE_THREAD_BENCH: voice=$voiceName lang=$requestedLang chars=${text.length} " +
                            "threads=$threads LOAD_MS=$loadMs SPEAK_MS=$speakMs TOTAL_MS=${loadMs + speakMs} " +
                            "SECONDS=${"%.2f".format(Locale.US, seconds)} PEAK_MB=${"%.1f".format(Locale.US, peakMb)}",
                    )
                } finally {
                    // Release errors are swallowed so they cannot replace an exception already
                    // thrown by the run.
                    runCatching { voice?.release() }
                }
            }

            // winner is set by the first successful run, so it stays null only when threadCounts
            // is empty.
            val best = winner ?: throw IllegalStateException("No benchmark results produced")
            // Checks the file again after the loop, since only winning runs rewrote it.
            check(out.exists() && out.length() > 44L) { "WAV file missing or empty" }
            if (shouldSaveThreads) {
                KannadaVoice.savePreferredThreads(this, best.threads)
            }
            Log.i(
                TAG,
                "VOICE_THREAD_BENCH_WINNER: voice=$voiceName lang=$requestedLang chars=${text.length} " +
                    "bestThreads=${best.threads} bestSpeakMs=${best.speakMs} saved=$shouldSaveThreads",
            )

            val report = buildString {
                appendLine("STATUS=OK")
                appendLine("VOICE=$voiceName")
                appendLine("VOICE_GENDER=$requestedVoice")
                appendLine("LANG=$requestedLang")
                appendLine("CHARS=${text.length}")
                appendLine("THREADS=${best.threads}")
                appendLine("SAVED_THREADS=$shouldSaveThreads")
                appendLine("WAV=${out.absolutePath}")
                appendLine("BYTES=${best.bytes}")
                appendLine("SECONDS=${"%.2f".format(Locale.US, best.seconds)}")
                appendLine("LOAD_MS=${best.loadMs}")
                appendLine("SPEAK_MS=${best.speakMs}")
                appendLine("PEAK_MB=${"%.1f".format(Locale.US, best.peakMb)}")
                // One BENCH line per completed run, in the order the counts were tried.
                results.forEach { appendLine("BENCH_${it.threads}=loadMs:${it.loadMs},speakMs:${it.speakMs},totalMs:${it.loadMs + it.speakMs}") }
            }
            statusFile.writeText(report)
            Log.i(TAG, "VOICE_PROBE_DONE:\n$report")
            runOnUiThread { tv.text = report }
        } catch (t: Throwable) {
            // An exception from any single run ends the whole loop, so counts not yet tried are
            // skipped and earlier results are not reported.
            val report = "STATUS=FAILED\nERROR=${t::class.java.simpleName}: ${t.message}\n"
            Log.e(TAG, "VOICE_PROBE_FAILED", t)
            // Persist the failure reason to the status file as well as logcat.
            runCatching { statusFile.writeText(report) }
            runOnUiThread { tv.text = report }
        }
    }

    /** The larger of VmHWM and VmRSS from /proc/self/status, in MB. */
    private fun readPeakRssMb(): Double {
        var vmHwmKb = 0L
        var vmRssKb = 0L
        // Any read error is swallowed, leaving both values at 0 so the method returns 0.0.
        runCatching {
            File("/proc/self/status").forEachLine { line ->
                when {
                    // The first token after the label is parsed as kB. For example, "VmHWM:
                    // 204800 kB" gives 204800, which becomes 200.0 MB. An unparseable token gives
                    // 0.
                    line.startsWith("VmHWM:") ->
                        vmHwmKb = line.removePrefix("VmHWM:").trim().split(" ").first().toLongOrNull() ?: 0L
                    line.startsWith("VmRSS:") ->
                        vmRssKb = line.removePrefix("VmRSS:").trim().split(" ").first().toLongOrNull() ?: 0L
                }
            }
        }
        // Taking the larger value still gives a figure when only one of the two lines is present
        // or parseable.
        return maxOf(vmHwmKb, vmRssKb) / 1024.0
    }


    /**
     * One row per completed thread count; the winner's row fills the main fields of the report.
     */
    private data class ThreadBenchResult(
        val threads: Int,
        val loadMs: Long,
        val speakMs: Long,
        val seconds: Double,
        val peakMb: Double,
        val bytes: Long,
    )
}
