package com.raldarel.ime.translator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/**
 * Harness for the on-device translator.
 *
 * For each of the four directions it builds one [IndicTranslator] from the
 * on-device bundle and translates a sample sentence, measuring:
 *
 *  - **Load** and **translate** wall time,
 *  - **Peak RSS** (`VmHWM` from `/proc/self/status`),
 *  - and the translation itself.
 *
 * One translator at a time, each closed before the next is built. Every result
 * is logged under `TRANSLATOR`, shown on screen and written to
 * `files/FOUR_DIRECTIONS.txt`.
 *
 * Bundle location prefers `files/models/<id>` and falls back to
 * `/sdcard/Download/raldarel/models/<id>`.
 */
class TranslatorProbe : Activity() {

    private data class Case(
        val src: String,
        val tgt: String,
        val bundle: String,
        val text: String,
    )

    // One directed pair per case; the English sources share one bundle.
    private val cases = listOf(
        Case("eng_Latn", "kan_Knda", "en_indic", "Please send me the room tariff for December."),
        Case("eng_Latn", "hin_Deva", "en_indic", "Where are you now?"),
        Case("kan_Knda", "eng_Latn", "trans", "ನಿನ್ನೆ ನಾನು ಮಂಗಳೂರಿಗೆ ಹೋಗಿದ್ದೆ, ಅಲ್ಲಿ ಮಳೆ ಬಹಳ ಜೋರಾಗಿತ್ತು."),
        Case("hin_Deva", "eng_Latn", "trans", "कल मैं मंगलुरु गया था, वहां बहुत तेज बारिश थी।"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val view = TextView(this).apply {
            textSize = 15f
            setPadding(24, 24, 24, 24)
        }
        scroll.addView(view)
        setContentView(scroll)

        /**
         * Loading and translating run off the main thread. Screen updates go back through
         * view.post.
         */
        Thread { runProbe(view) }.start()
    }

    private fun bundleDir(id: String): File {
        val candidates = listOf(
            File(filesDir, "models/$id"),
            File("/sdcard/Download/raldarel/models/$id"),
        )
        // Only a directory holding encoder_model.onnx counts as a bundle. If neither has one, the
        // external path is returned anyway, so the check in runProbe reports that path as missing.
        return candidates.firstOrNull { it.isDirectory && File(it, "encoder_model.onnx").exists() }
            ?: candidates[1] // the caller reports this path as missing
    }

    private fun readVmHwmMb(): Double = try {
        val status = File("/proc/self/status").readText()
        // VmHWM is the process's peak resident size in kB and never drops, so later cases report
        // at least the earlier peak. For example, 524288 kB gives 512.0 MB. An unreadable or
        // unmatched status gives 0.0.
        Regex("VmHWM:\\s+(\\d+)\\s+kB").find(status)
            ?.groupValues?.get(1)?.toLongOrNull()?.let { it / 1024.0 } ?: 0.0
    } catch (_: Throwable) { 0.0 }

    private fun runProbe(view: TextView) {
        val log = StringBuilder()
        for (c in cases) {
            val dir = bundleDir(c.bundle)
            if (!File(dir, "encoder_model.onnx").exists()) {
                val msg = "MISSING ${c.bundle} at ${dir.absolutePath}"
                Log.i(TAG, msg); log.appendLine(msg); continue
            }
            // The load time covers only IndicTranslator construction.
            val t0 = SystemClock.elapsedRealtime()
            // Built and closed per case, so only one model is in memory at a time.
            runCatching { IndicTranslator(dir) }.fold(
                onFailure = { e ->
                    val msg = "LOAD_FAIL ${c.src}->${c.tgt} ${dir.name}: ${e.message}"
                    Log.e(TAG, msg, e); log.appendLine(msg); return@fold
                },
                onSuccess = { tr ->
                    val loadMs = SystemClock.elapsedRealtime() - t0
                    var out = "?"; var xlateMs: Long
                    try {
                        val t1 = SystemClock.elapsedRealtime()
                        out = tr.translate(c.text, c.src, c.tgt)
                        xlateMs = SystemClock.elapsedRealtime() - t1
                    } catch (e: Throwable) {
                        // A translate time of -1 marks a thrown translation. The finally block
                        // still closes the translator before the next case.
                        out = "TRANSLATE_FAIL: ${e.message}"; xlateMs = -1
                    } finally { runCatching { tr.close() } }
                    val rss = readVmHwmMb()
                    val line = "${c.src} -> ${c.tgt}  load=${loadMs}ms  translate=${xlateMs}ms  peak=${"%.0f".format(rss)}MB"
                    Log.i(TAG, line)
                    Log.i(TAG, "TEXT: ${c.text} -> $out")
                    log.appendLine(line)
                    log.appendLine("TEXT: ${c.text} -> $out")
                    log.appendLine()
                    val shown = log.toString()
                    try { view.post { view.text = shown } } catch (_: Throwable) {}
                }
            )
        }
        // Missing bundles and load failures reach the screen too.
        val shown = log.toString()
        try { view.post { view.text = shown } } catch (_: Throwable) {}
        // The file is written once, after every case has run. A write error is ignored, and the
        // log lines are already emitted.
        try {
            File(filesDir, "FOUR_DIRECTIONS.txt").writeText(log.toString())
        } catch (_: Throwable) {}
        Log.i(TAG, "FOUR_DIRECTIONS_DONE")
    }

    companion object {
        private const val TAG = "TRANSLATOR"
    }
}
