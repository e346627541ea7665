package com.raldarel.ime.text

import android.os.Build
import android.util.Log
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge to the native Harper grammar checker. It provides status, check, and apply
 * helpers only; deciding when to call it is left to the caller.
 *
 * Harper being unavailable or failing never breaks a transcription: [apply] always
 * returns a usable string, falling back to the input unchanged, and [checkLints]
 * returns an empty list on any error.
 */
object HarperBridge {
    private const val TAG = "HarperBridge"

    enum class AvailabilityState {
        AVAILABLE,
        UNSUPPORTED_ABI,
        LIBRARY_NOT_LOADED
    }

    /** Load state, decided once at init: is the native library present for this phone? */
    val availabilityState: AvailabilityState
    val isAvailable: Boolean
    val engineVersion: String

    init {
        // The native library is only available for arm64-v8a, so check the ABI
        // before trying to load it.
        val supportedAbis: Array<String> = Build.SUPPORTED_ABIS ?: arrayOf()
        // Loading on any other ABI would fail, so the state is set without trying.
        if (supportedAbis.none { it.equals("arm64-v8a", ignoreCase = true) }) {
            availabilityState = AvailabilityState.UNSUPPORTED_ABI
            isAvailable = false
            engineVersion = ""
            Log.w(TAG, "GRAMMAR: unavailable (not built for this phone; abis=${supportedAbis.joinToString(",")}, requires arm64-v8a)")
        } else {
            val loaded = try {
                System.loadLibrary("harper_ffi")
                true
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "GRAMMAR: unavailable (library not loaded)")
                false
            } catch (t: Throwable) {
                Log.w(TAG, "GRAMMAR: unavailable (library not loaded)")
                false
            }
            val version = if (loaded) {
                try {
                    // A failing version() still leaves the library usable, with an empty version.
                    version()
                } catch (t: Throwable) {
                    ""
                }
            } else {
                ""
            }
            if (loaded) {
                availabilityState = AvailabilityState.AVAILABLE
                isAvailable = true
                engineVersion = version
                Log.i(TAG, "GRAMMAR: available (version=$version, abi=arm64-v8a)")
            } else {
                availabilityState = AvailabilityState.LIBRARY_NOT_LOADED
                isAvailable = false
                engineVersion = ""
            }
        }
    }

    private val bridgeLock = Any()

    /** Status string for health/settings surfaces. */
    fun statusLabel(enabled: Boolean): String {
        return when (availabilityState) {
            AvailabilityState.AVAILABLE -> if (enabled) "grammar: on" else "grammar: off"
            // Same wording for both failure states.
            AvailabilityState.UNSUPPORTED_ABI,
            AvailabilityState.LIBRARY_NOT_LOADED -> "grammar: off (not built for this phone)"
        }
    }

    /**
     * Returns the lint list only; [isSafeReplacement] decides per lint whether a fix
     * is applied. Never mutates [text]. Returns an empty list on blank input, when the
     * library isn't loaded, or on any error — never throws.
     *
     * Thread-safe: [bridgeLock] makes the native `check -> free` pair one critical
     * section per call.
     */
    fun checkLints(text: String?): List<HarperLint> {
        if (!isAvailable || text.isNullOrBlank()) return emptyList()
        return synchronized(bridgeLock) {
            // One-element out parameter that the native check fills with an allocation that must
            // be released.
            val outPtr = LongArray(1)
            val json = try {
                check(text, outPtr)
            } catch (t: Throwable) {
                Log.w(TAG, "GRAMMAR: check failed (${t.javaClass.simpleName}: ${t.message})")
                // A throw from check() can still leave a nonzero pointer behind; free it.
                freePointer(outPtr)
                return@synchronized emptyList<HarperLint>()
            }
            // Free exactly once, right after JSON extraction.
            freePointer(outPtr)
            parseLints(json)
        }
    }

    /** Frees the native allocation [outPtr] points at (if any), exactly once. */
    private fun freePointer(outPtr: LongArray) {
        val ptr = outPtr[0]
        if (ptr != 0L) {
            // Zeroed before free so that a repeated call is a no-op.
            outPtr[0] = 0L
            try {
                free(ptr)
            } catch (t: Throwable) {
                Log.w(TAG, "GRAMMAR: free failed (${t.javaClass.simpleName}: ${t.message})")
            }
        }
    }

    /**
     * Applies Harper's safe corrections (see [isSafeReplacement]) to [text].
     * Returns [text] unchanged if it is blank, Harper is unavailable, or there are no
     * applicable lints; a null [text] yields an empty string.
     */
    fun apply(text: String?): String {
        // Blank text comes back unchanged, and null becomes an empty string.
        if (text.isNullOrBlank()) return text ?: ""
        if (!isAvailable) return text

        val lints = checkLints(text)
        return applyLints(text, lints)
    }

    fun applyLints(text: String, lints: List<HarperLint>): String {
        if (text.isEmpty() || lints.isEmpty()) return text

        val safeLints = lints.filter { isSafeReplacement(text, it) }

        // Applying from the highest offset down keeps the offsets of earlier lints valid while
        // replacements change length.
        val sortedDesc = safeLints.sortedByDescending { it.offset }
        if (sortedDesc.isEmpty()) return text

        val sb = StringBuilder(text)
        var lastProcessedOffset = Int.MAX_VALUE
        for (lint in sortedDesc) {
            val lintEnd = lint.offset + lint.length
            // Skips a lint that overlaps one already applied. Example: after applying at offset
            // 10, a lint at 8 with length 4 ends at 12 and is dropped. Among lints sharing an
            // offset, the first in list order wins, because the sort is stable.
            if (lintEnd > lastProcessedOffset) continue
            // Non-null, because isSafeReplacement rejects a null replacement.
            sb.replace(lint.offset, lintEnd, lint.replacement!!)
            lastProcessedOffset = lint.offset
        }
        return sb.toString()
    }

    fun isSafeReplacement(text: String, lint: HarperLint): Boolean {
        if (lint.length <= 0) return false
        if (lint.offset < 0 || lint.offset + lint.length > text.length) return false
        val replacement = lint.replacement ?: return false
        if (replacement.isEmpty()) return false

        val wrongText = text.substring(lint.offset, lint.offset + lint.length)
        if (wrongText == replacement) return false

        // Reject replacements that would add words
        val wrongWordCount = countWords(wrongText)
        val replacementWordCount = countWords(replacement)

        // Example: "alot" to "a lot" goes from 1 word to 2 and is rejected.
        return replacementWordCount <= wrongWordCount
    }

    fun countWords(s: String): Int {
        var count = 0
        var inWord = false
        for (i in s.indices) {
            val c = s[i]
            // An apostrophe counts as part of a word only inside one and before a letter. "don't"
            // is one word, and "'tis" is one word starting at t.
            val isWordChar = c.isLetterOrDigit() || ((c == '\'' || c == '\u2019') && inWord && i + 1 < s.length && s[i+1].isLetter())
            if (isWordChar) {
                if (!inWord) {
                    count++
                    inWord = true
                }
            } else {
                inWord = false
            }
        }
        return count
    }

    /**
     * Parses the native JSON array of lint objects with Android's bundled `org.json`.
     * Blank, empty or malformed input yields an empty list.
     */
    private fun parseLints(json: String): List<HarperLint> {
        // Shortcut for the common result with no lints.
        if (json.isBlank() || json == "[]") return emptyList()
        return try {
            val array = JSONArray(json)
            val result = ArrayList<HarperLint>(array.length())
            for (i in 0 until array.length()) {
                // Entries that are not objects are skipped.
                val obj: JSONObject = array.optJSONObject(i) ?: continue
                result.add(
                    HarperLint(
                        offset = obj.optInt("offset", -1),
                        length = obj.optInt("length", 0),
                        message = obj.optString("message", ""),
                        replacement = if (obj.has("replacement") && !obj.isNull("replacement")) {
                            obj.optString("replacement", null)
                        } else {
                            null
                        },
                    )
                )
            }
            result
        } catch (t: Throwable) {
            Log.w(TAG, "GRAMMAR: failed to parse lint JSON (${t.message})")
            emptyList()
        }
    }

    @JvmStatic
    private external fun check(text: String, outPtr: LongArray): String

    @JvmStatic
    private external fun free(ptr: Long)

    @JvmStatic
    private external fun version(): String
}
