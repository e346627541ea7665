/*
 * Records microphone audio as 16 kHz mono PCM on its own thread, keeps it in a locked chunk
 * buffer, and reports levels, clause snippets, completion or guard failures through a
 * caller-supplied Callback. startCapture spawns the thread that runs runCaptureLoop. That loop
 * opens an AudioRecord, natively at 16 kHz or at 48 kHz with 3:1 averaging, and reads 100 ms
 * blocks. It appends each block to the buffer, marks speech frames by RMS, and stops on a user
 * request, 1.5 s of silence after speech, or the 60 s ceiling. While recording, another thread may
 * call takeReadyClauseIfEligible to drain finished clauses. The loop then hands whatever is still
 * buffered to onCaptureComplete.
 */
package com.raldarel.ime.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * Holds one capture session at a time, gated by isCapturing; the buffer fields below are shared
 * between the capture thread and clause readers.
 */
class AudioCaptureEngine(private val appContext: Context) {

    companion object {
        private const val TAG = "SottoAudioCapture"

        // Native 16 kHz capture settings
        const val SAMPLE_RATE_16K = 16000
        private const val FRAME_SAMPLES_16K = 160   // 10 ms frame
        const val MAX_RECORDING_SECONDS = 60
        /**
         * 60 s × 16000 = 960000 samples, the most one session stores before stopping with
         * MAX_DURATION_CEILING.
         */
        const val MAX_SAMPLES_16K = MAX_RECORDING_SECONDS * SAMPLE_RATE_16K
        
        // 48 kHz fallback resampling constant
        const val SAMPLE_RATE_48K = 48000

        // Constraints & Guardrails
        const val MIN_AUDIO_SAMPLES_16K = 4000 // 250ms at 16 kHz
        const val MIN_AUDIO_MS = 250L         // 250ms
        /**
         * Normalised RMS; 0.015 of full scale is roughly 491 in 16-bit sample units, and chunks or
         * frames at or above it count as speech.
         */
        private const val SPEECH_RMS_THRESHOLD = 0.015f
        const val SILENCE_STOP_MS = 1500L     // 1.5 s of silence triggers auto-stop
        const val NO_SPEECH_TIMEOUT_MS = 12000L // 12 s of no speech => “nothing heard”
        const val FIRST_BUFFER_TIMEOUT_MS = 1000L // 1s grace period to open microphone and read first buffers
    }

    /**
     * One drained clause: samples scaled to [-1.0, 1.0), their length in ms, and the ms of 10 ms
     * frames judged as speech since the previous clause.
     */
    data class ClauseAudio(
        val pcmFloats16k: FloatArray,
        val durationMs: Long,
        val speechMs: Long
    )

    /**
     * USER_TAP is the default and is reported whenever the loop ends because stopRequested was
     * set; the other two are set just before breaking out of the loop.
     */
    enum class StopReason {
        USER_TAP,
        SILENCE_AUTO_STOP,
        MAX_DURATION_CEILING
    }

    /**
     * Each value is sent through onGuardTriggered, and the session then ends without
     * onCaptureComplete.
     */
    enum class GuardReason {
        TOO_SHORT,
        NOTHING_HEARD,
        FIRST_BUFFER_TIMEOUT,
        AUDIO_RECORD_FAILURE
    }

    /**
     * All four methods are invoked on the capture thread, so implementations must hand work to
     * other threads themselves.
     */
    interface Callback {
        /**
         * Fired on the capture thread once AudioRecord has started recording,
         * with a description of the chosen capture path.
         */
        fun onCaptureStarted(capturePathDescription: String)

        /**
         * Fired from the capture thread for each processed buffer with its RMS level.
         */
        fun onRmsLevel(rms: Float, hasSeenSpeech: Boolean, currentSilenceMs: Long)

        /**
         * Fired when recording completes normally with the remaining PCM samples scaled to [-1.0, 1.0].
         */
        fun onCaptureComplete(
            pcmFloats16k: FloatArray,
            totalDurationMs: Long,
            tailSpeechMs: Long,
            stopReason: StopReason,
            stopWallRealtimeMs: Long
        )

        /**
         * Fired if a guardrail is triggered (muted mics, empty buffers, too short, user hasn't spoken).
         */
        fun onGuardTriggered(reason: GuardReason, userMessage: String)
    }

    /**
     * True from a successful startCapture until runCaptureLoop's finally block; its compareAndSet
     * keeps a second session from starting.
     */
    private val isCapturing = AtomicBoolean(false)
    /**
     * Volatile so abortAndRelease on another thread sees the thread set by startCapture.
     */
    @Volatile
    private var captureThread: Thread? = null
    /**
     * Polled only at the top of each loop pass, so a stop takes effect after the current read
     * returns, about 100 ms at most.
     */
    private val stopRequested = AtomicBoolean(false)

    // Streaming in-memory chunks accumulator
    private val inMemoryChunks16k = mutableListOf<ShortArray>()
    /**
     * Guards the chunk list and the four counters below; every read or write of them happens
     * inside synchronized(chunkLock).
     */
    private val chunkLock = Any()
    /**
     * Samples still held in the chunks, not counting the headChunkOffset samples already consumed
     * from the first chunk.
     */
    private var bufferedSamples16k: Int = 0
    /**
     * Speech-frame samples added since the last clause was taken or the buffer was cleared.
     */
    private var speechSamplesInClause: Int = 0
    /**
     * Sample index, counted from the current buffer head, just past the last speech frame; 0 means
     * no speech since the last clause.
     */
    private var lastSpeechBufferedSamples: Int = 0
    /**
     * Start of unread samples in inMemoryChunks16k[0], which lets a clause end partway through a
     * chunk.
     */
    private var headChunkOffset = 0

    /**
     * Drains one clause when at least minSpeechMs of speech has been buffered. It cuts the buffer
     * pauseKeepMs after the last speech frame and leaves later samples for the next clause or the
     * final tail. It returns null when nothing qualifies.
     */
    fun takeReadyClauseIfEligible(minSpeechMs: Long = 200L, pauseKeepMs: Long = 100L): ClauseAudio? {
        // With the defaults, 200 ms gives 3200 samples and 100 ms gives 1600 samples.
        val minSamplesAtSpeech = (minSpeechMs * SAMPLE_RATE_16K / 1000L).toInt()
        val keepSamplesAfterLastSpeech = (pauseKeepMs * SAMPLE_RATE_16K / 1000L).toInt()
        synchronized(chunkLock) {
            // The clause needs buffered audio, enough counted speech, and a recorded speech end
            // position.
            if (bufferedSamples16k <= 0 || speechSamplesInClause < minSamplesAtSpeech || lastSpeechBufferedSamples <= 0) {
                return null
            }
            
            // Example: speech ends at 8000 and 12000 samples are buffered, so cutoff = min(8000 +
            // 1600, 12000) = 9600. That gives a 600 ms snippet and leaves 2400 samples.
            val cutoffIndex = (lastSpeechBufferedSamples + keepSamplesAfterLastSpeech).coerceAtMost(bufferedSamples16k)
            if (cutoffIndex <= 0) return null
            
            val snippet = drainBufferedSamplesLocked(cutoffIndex)
            val durationMs = snippet.size * 1000L / SAMPLE_RATE_16K
            val speechMs = speechSamplesInClause * 1000L / SAMPLE_RATE_16K
            
            // Both counters are reset rather than shifted, because the speech end index was
            // measured from the old head and no longer matches the buffer after draining.
            speechSamplesInClause = 0
            lastSpeechBufferedSamples = 0
            return ClauseAudio(pcmFloats16k = snippet, durationMs = durationMs, speechMs = speechMs)
        }
    }

    /**
     * Caller must hold chunkLock. Copies countToDrain samples, capped to what is buffered, from
     * the front of the chunk list as floats. It advances headChunkOffset or drops emptied chunks
     * and lowers bufferedSamples16k by the amount copied.
     */
    private fun drainBufferedSamplesLocked(countToDrain: Int): FloatArray {
        val cappedCount = countToDrain.coerceIn(0, bufferedSamples16k)
        val snippet = FloatArray(cappedCount)
        var outIndex = 0
        var remaining = cappedCount

        while (remaining > 0 && inMemoryChunks16k.isNotEmpty()) {
            val chunk = inMemoryChunks16k[0]
            val available = chunk.size - headChunkOffset
            // A head chunk with nothing left unread is wiped and removed without copying anything.
            if (available <= 0) {
                chunk.fill(0)
                inMemoryChunks16k.removeAt(0)
                headChunkOffset = 0
                continue
            }

            val take = remaining.coerceAtMost(available)
            var idx = headChunkOffset
            val end = idx + take
            while (idx < end) {
                // Dividing by 32768 maps -32768..32767 into [-1.0, 1.0).
                snippet[outIndex++] = chunk[idx] / 32768.0f
                // Each consumed sample is overwritten with 0 in the stored chunk once copied.
                chunk[idx] = 0
                idx++
            }

            remaining -= take
            bufferedSamples16k -= take

            // A partly read chunk stays at the head with its offset moved; a fully read one is
            // zeroed and removed.
            if (end < chunk.size) {
                headChunkOffset = end
            } else {
                chunk.fill(0)
                inMemoryChunks16k.removeAt(0)
                headChunkOffset = 0
            }
        }

        return snippet
    }

    /**
     * Reflects isCapturing, which stays true until the capture thread has finished its teardown.
     */
    val isRecording: Boolean
        get() = isCapturing.get()

    /**
     * Starts capture on a dedicated thread. Returns false if a capture is already in progress.
     */
    @SuppressLint("MissingPermission")
    fun startCapture(callback: Callback): Boolean {
        // Atomic test-and-set, so two concurrent callers cannot both start a thread.
        if (!isCapturing.compareAndSet(false, true)) {
            Log.w(TAG, "startCapture ignored: capture already in progress")
            return false
        }

        stopRequested.set(false)
        // Empties the buffer before the new thread can append, so no samples from an earlier
        // session carry over.
        clearBufferInMemory()

        // The capture thread owns the AudioRecord for the whole session; all callbacks run on it.
        captureThread = Thread(Runnable { runCaptureLoop(callback) }, "SottoAudioCaptureThread")
        captureThread?.start()
        return true
    }

    /**
     * Only sets the flag; the loop then finishes normally and reports USER_TAP, or a guard if the
     * recording is too short or silent.
     */
    fun stopCapture() {
        if (isCapturing.get()) {
            stopRequested.set(true)
        }
    }

    /**
     * Requests a stop, waits up to 500 ms for the capture thread, then empties the buffer whether
     * or not the thread has exited.
     */
    fun abortAndRelease() {
        stopRequested.set(true)
        val localThread = captureThread
        // A thread cannot join itself, so the wait is skipped when this is called from a callback
        // on the capture thread.
        if (localThread != null && localThread != Thread.currentThread()) {
            try {
                localThread.join(500L)
            } catch (ignored: InterruptedException) { }
        }
        clearBufferInMemory()
    }

    /**
     * Zeroes every stored chunk before dropping it and resets all position and speech counters
     * under the lock.
     */
    fun clearBufferInMemory() {
        synchronized(chunkLock) {
            inMemoryChunks16k.forEach { chunk ->
                chunk.fill(0)
            }
            inMemoryChunks16k.clear()
            headChunkOffset = 0
            bufferedSamples16k = 0
            speechSamplesInClause = 0
            lastSpeechBufferedSamples = 0
        }
    }

    /**
     * Body of the capture thread. It opens the recorder, reads until a stop condition, then either
     * reports a guard or drains the buffer to onCaptureComplete. Each path, including exceptions,
     * ends in the finally block.
     */
    @SuppressLint("MissingPermission")
    private fun runCaptureLoop(callback: Callback) {
        var record: AudioRecord? = null
        var capturePathDescription = "unknown"
        
        // Keep the foreground service running while the microphone is open
        DictationSessionService.start(appContext)

        try {
            // Try native 16 kHz first, fall back to 48 kHz with resampling to 16 kHz.
            val minBuf16k = AudioRecord.getMinBufferSize(SAMPLE_RATE_16K, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // Decides whether each read block is copied as is or averaged down 3:1.
            var useNativeRate = true

            if (minBuf16k != AudioRecord.ERROR_BAD_VALUE && minBuf16k > 0) {
                // Twice the platform minimum, but at least 160 × 2 bytes × 20 = 6400 bytes, which
                // is 3200 samples or 200 ms at 16 kHz.
                record = tryCreateAudioRecord(SAMPLE_RATE_16K, (minBuf16k * 2).coerceAtLeast(FRAME_SAMPLES_16K * 2 * 20))
                if (record != null) {
                    capturePathDescription = "native_16kHz (minBufBytes=$minBuf16k)"
                    Log.i(TAG, "CAPTURE_PATH: $capturePathDescription")
                }
            }

            // Reached when 16 kHz is rejected by getMinBufferSize or no audio source initialises
            // at that rate.
            if (record == null) {
                useNativeRate = false
                val minBuf48k = AudioRecord.getMinBufferSize(SAMPLE_RATE_48K, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                if (minBuf48k == AudioRecord.ERROR_BAD_VALUE || minBuf48k <= 0) {
                    Log.e(TAG, "CAPTURE_PATH: Both 16kHz ($minBuf16k) and 48kHz ($minBuf48k) rejected by hardware")
                    callback.onGuardTriggered(GuardReason.AUDIO_RECORD_FAILURE, "Microphone format unsupported by device")
                    return
                }

                // At least 160 × 3 × 2 × 20 = 19200 bytes, which is 9600 samples or 200 ms at 48
                // kHz.
                record = tryCreateAudioRecord(SAMPLE_RATE_48K, (minBuf48k * 2).coerceAtLeast(FRAME_SAMPLES_16K * 3 * 2 * 20))
                if (record == null) {
                    Log.e(TAG, "CAPTURE_PATH: Failed to initialize AudioRecord at 48kHz (minBuf48k=$minBuf48k)")
                    callback.onGuardTriggered(GuardReason.AUDIO_RECORD_FAILURE, "Microphone unavailable or busy")
                    return
                }
                capturePathDescription = "resample_48kHz_to_16kHz (minBuf16k=$minBuf16k, minBuf48k=$minBuf48k)"
                Log.i(TAG, "CAPTURE_PATH: $capturePathDescription")
            }

            // Taken before startRecording; first-buffer, no-speech, silence and wall-length
            // timings are all measured from it.
            val startRecordingCallMs = SystemClock.elapsedRealtime()
            record.startRecording()

            // startRecording can return without recording, so the state is checked before
            // onCaptureStarted is fired.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "AudioRecord.startRecording() failed: state=${record.recordingState}")
                callback.onGuardTriggered(GuardReason.AUDIO_RECORD_FAILURE, "Microphone failed to start recording")
                return
            }

            // Recording is running; notify the caller
            callback.onCaptureStarted(capturePathDescription)

            // 100 ms of samples per read at the capture rate
            val readFrameSize = if (useNativeRate) 1600 else 4800
            // Reused for every read, which is why native blocks are copied before being stored.
            val readBuffer = ShortArray(readFrameSize)
            // Counts every stored sample for the session and is not lowered when clauses are
            // drained, so the ceiling and too-short checks cover the whole recording.
            var totalRecorded16k = 0
            var reason = StopReason.USER_TAP
            var hasSeenSpeech = false

            // Starting from the recording time means the first silence measurement cannot be
            // negative.
            var lastSpeechMs = startRecordingCallMs

            // First sample catch latency timer
            var hasBufferArrived = false

            // Silence diagnostics are logged once per pause
            var loggedSilenceAt1s = false
            var loggedSilenceAt2s = false

            // Each pass does one blocking read of about 100 ms of audio.
            loop@ while (!stopRequested.get()) {
                val readCount = record.read(readBuffer, 0, readBuffer.size)
                val postReadMs = SystemClock.elapsedRealtime()

                // A block that does arrive but took longer than 1000 ms still fails the session.
                if (!hasBufferArrived && readCount > 0) {
                    hasBufferArrived = true
                    val firstBufferMs = postReadMs - startRecordingCallMs
                    Log.i(TAG, "FIRST_BUFFER_ARRIVED in ${firstBufferMs}ms (samples=$readCount)")
                    
                    if (firstBufferMs > FIRST_BUFFER_TIMEOUT_MS) {
                        Log.e(TAG, "GUARD_TRIGGERED: first_buffer_timeout (${firstBufferMs}ms > ${FIRST_BUFFER_TIMEOUT_MS}ms)")
                        clearBufferInMemory()
                        callback.onGuardTriggered(GuardReason.FIRST_BUFFER_TIMEOUT, "Microphone delayed (${firstBufferMs}ms > 1s)")
                        return
                    }
                }

                // No samples within the first-buffer timeout: the mic is treated as blocked or muted
                if (!hasBufferArrived && (postReadMs - startRecordingCallMs) >= FIRST_BUFFER_TIMEOUT_MS) {
                    val firstBufferMs = postReadMs - startRecordingCallMs
                    Log.e(TAG, "GUARD_TRIGGERED: first_buffer_timeout (no buffer after ${firstBufferMs}ms, readCount=$readCount)")
                    clearBufferInMemory()
                    callback.onGuardTriggered(GuardReason.FIRST_BUFFER_TIMEOUT, "Microphone throttled or muted (no audio within 1s)")
                    return
                }

                // Negative values are AudioRecord error codes; they end the session with a failure
                // guard.
                if (readCount < 0) {
                    Log.e(TAG, "AudioRecord.read error code: $readCount")
                    clearBufferInMemory()
                    callback.onGuardTriggered(GuardReason.AUDIO_RECORD_FAILURE, "Microphone read error ($readCount)")
                    return
                }

                // This comes after the timeout check, so repeated empty reads still end the
                // session once 1000 ms pass with no audio.
                if (readCount == 0) {
                    continue@loop
                }

                // Either copy directly (if native 16kHz) or down-sample by averaging (if 48kHz)
                var processedChunk16k: ShortArray

                if (useNativeRate) {
                    // Make a compact copy to avoid passing reused buffer by reference
                    processedChunk16k = readBuffer.copyOfRange(0, readCount)
                } else {
                    // Downsampling 48k -> 16k by averaging groups of 3 sequential samples
                    val outSize = readCount / 3
                    // Integer division drops 1 or 2 trailing 48 kHz samples when readCount is not
                    // a multiple of 3; a full 4800-sample read yields 1600.
                    processedChunk16k = ShortArray(outSize)
                    for (i in 0 until outSize) {
                        // Simple average of 3 samples to mimic anti-aliasing LPF
                        val sum = readBuffer[i * 3].toInt() + readBuffer[i * 3 + 1].toInt() + readBuffer[i * 3 + 2].toInt()
                        // Example: 300, 301 and 305 sum to 906, giving 302. The Int sum cannot
                        // overflow and the average stays within Short range.
                        processedChunk16k[i] = (sum / 3).toShort()
                    }
                }

                // Happens at 48 kHz when a read returns fewer than 3 samples.
                if (processedChunk16k.isEmpty()) continue@loop

                // Guard: 60-second recording ceiling (let's truncate chunk at limit)
                val remainingCapacity = MAX_SAMPLES_16K - totalRecorded16k
                // Example: with 959000 samples stored, 1000 remain, so only 1000 of a 1600-sample
                // block are kept.
                val validCount = processedChunk16k.size.coerceAtMost(remainingCapacity)

                // Compute chunk Root Mean Square (RMS) amplitude in range [0.0, 1.0]
                var sumSq = 0.0
                // The chunk RMS uses the whole processed block, including any part beyond
                // validCount.
                for (i in 0 until processedChunk16k.size) {
                    val amp = processedChunk16k[i] / 32768.0
                    sumSq += amp * amp
                }
                val rms = sqrt(sumSq / processedChunk16k.size).toFloat()

                var bufferedSpeechSamplesInChunk = 0
                var lastSpeechBufferedOffsetInChunk = 0

                // Zero once the ceiling is reached; nothing is stored, but RMS and silence
                // tracking below still run.
                if (validCount > 0) {
                    val storageChunk = if (validCount != processedChunk16k.size) {
                        processedChunk16k.copyOfRange(0, validCount)
                    } else {
                        processedChunk16k
                    }

                    // The 10 ms frame scan runs only when the whole chunk passes, so quiet chunks
                    // add no speech samples even if one frame is loud.
                    if (rms >= SPEECH_RMS_THRESHOLD) {
                        var frameOffset = 0
                        while (frameOffset < storageChunk.size) {
                            val frameEnd = (frameOffset + FRAME_SAMPLES_16K).coerceAtMost(storageChunk.size)
                            var frameSumSq = 0.0
                            for (i in frameOffset until frameEnd) {
                                val amp = storageChunk[i] / 32768.0
                                frameSumSq += amp * amp
                            }
                            // The last frame may be shorter than 160 samples; dividing by its real
                            // length keeps its RMS comparable.
                            val frameRms = sqrt(frameSumSq / (frameEnd - frameOffset)).toFloat()
                            if (frameRms >= SPEECH_RMS_THRESHOLD) {
                                bufferedSpeechSamplesInChunk += (frameEnd - frameOffset)
                                lastSpeechBufferedOffsetInChunk = frameEnd
                            }
                            frameOffset = frameEnd
                        }
                    }

                    // Appending and updating the counters in one locked step keeps a concurrent
                    // clause reader from seeing a chunk without its counts.
                    synchronized(chunkLock) {
                        val startSample = bufferedSamples16k
                        inMemoryChunks16k.add(storageChunk)
                        bufferedSamples16k += validCount
                        if (rms >= SPEECH_RMS_THRESHOLD) {
                            speechSamplesInClause += bufferedSpeechSamplesInChunk
                            // Offset of the speech end from the current buffer head. Example: 4800
                            // samples buffered and a last speech frame ending at 960 give 5760.
                            lastSpeechBufferedSamples = startSample + lastSpeechBufferedOffsetInChunk
                        }
                    }

                    // Updated outside the lock because only this thread uses it.
                    totalRecorded16k += validCount
                }

            // Speech onset or silence tracking
            if (rms >= SPEECH_RMS_THRESHOLD) {
                    // The first loud chunk of the session marks speech as seen, which switches off
                    // the 12 s no-speech timeout.
                    val isFirstSpeech = !hasSeenSpeech
                if (isFirstSpeech) {
                    Log.i(TAG, "SPEECH_DETECTED at ${postReadMs - startRecordingCallMs}ms (rms=${"%.4f".format(rms)})")
                    hasSeenSpeech = true
                } else {
                    val silenceBeforeResume = postReadMs - lastSpeechMs
                    // Pauses of 800 ms or more that end before auto-stop are logged.
                    if (silenceBeforeResume >= 800) {
                        Log.i(TAG, "SPEECH_RESUMED after pauseMs=${silenceBeforeResume}ms (< ${SILENCE_STOP_MS}ms threshold, capture continued; rms=${"%.4f".format(rms)})")
                    }
                }
                    // Any loud chunk restarts the pause timer and re-arms both once-per-pause
                    // logs.
                    lastSpeechMs = postReadMs
                    loggedSilenceAt1s = false
                    loggedSilenceAt2s = false

                    // Notify caller of the current RMS level for the mic visualization
                    callback.onRmsLevel(rms, true, 0)
                } else {
                    // Before any speech, the third RMS argument is time since start rather than a
                    // pause length.
                    if (!hasSeenSpeech) {
                        val elapsedSinceStart = postReadMs - startRecordingCallMs
                        callback.onRmsLevel(rms, false, elapsedSinceStart)
                        
                        // Example: 120 quiet 100 ms reads reach 12000 ms and end the session as
                        // NOTHING_HEARD.
                        if (elapsedSinceStart >= NO_SPEECH_TIMEOUT_MS) {
                            Log.w(TAG, "GUARD_TRIGGERED: nothing_heard (${elapsedSinceStart}ms elapsed with no speech RMS >= $SPEECH_RMS_THRESHOLD)")
                            clearBufferInMemory()
                            callback.onGuardTriggered(GuardReason.NOTHING_HEARD, "Nothing heard — tap mic to try again")
                            return
                        }
                    } else {
                        // Pause length from the end time of the last loud read to this read's end
                        // time.
                        val silenceMs = postReadMs - lastSpeechMs
                        
                        // Report the RMS level together with the current pause length
                        callback.onRmsLevel(rms, true, silenceMs)

                        if (silenceMs >= 1000 && !loggedSilenceAt1s) {
                            // Diagnostic log, once per pause
                            Log.i(TAG, "SILENCE_TIMER: pauseMs=${silenceMs}ms (< ${SILENCE_STOP_MS}ms threshold -> NOT stopping at 1s)")
                            loggedSilenceAt1s = true
                        }
                        if (silenceMs >= 2000 && !loggedSilenceAt2s) {
                            // Diagnostic log, once per pause
                            Log.i(TAG, "SILENCE_TIMER: pauseMs=${silenceMs}ms (< ${SILENCE_STOP_MS}ms threshold -> continuing)")
                            loggedSilenceAt2s = true
                        }
                        // About 15 consecutive quiet 100 ms reads after speech reach 1500 ms and
                        // end the loop.
                        if (silenceMs >= SILENCE_STOP_MS) {
                            Log.i(TAG, "SILENCE_STOP: silenceMs=${silenceMs}ms >= ${SILENCE_STOP_MS}ms -> auto-stopping capture")
                            reason = StopReason.SILENCE_AUTO_STOP
                            break@loop
                        }
                    }
                }

                // Checked after storing, so the loop stops on the read that fills the
                // 960000-sample limit.
                if (totalRecorded16k >= MAX_SAMPLES_16K) {
                    Log.i(TAG, "MAX_DURATION_CEILING reached (${MAX_RECORDING_SECONDS}s / $totalRecorded16k samples)")
                    reason = StopReason.MAX_DURATION_CEILING
                    break@loop
                }
            }

            // Also passed to onCaptureComplete as stopWallRealtimeMs, on the same elapsedRealtime
            // clock.
            val stopRequestedMs = SystemClock.elapsedRealtime()
            val captureWallMs = stopRequestedMs - startRecordingCallMs
            // Example: 24000 samples give 1500 ms.
            val sampleDurationMs = totalRecorded16k * 1000L / SAMPLE_RATE_16K

            // Tear down recording resources
            safeReleaseRecorder(record)
            // Nulled after release so the finally block does not release it a second time.
            record = null

            // Guard: Recording was too short (fewer than MIN_AUDIO_SAMPLES_16K samples or shorter than wall limit)
            if (totalRecorded16k < MIN_AUDIO_SAMPLES_16K || captureWallMs < MIN_AUDIO_MS) {
                // Fails if either fewer than 4000 samples were stored or under 250 ms passed since
                // startRecording.
                Log.w(TAG, "GUARD_TRIGGERED: minimum_length (samples=$totalRecorded16k, sampleDurationMs=${sampleDurationMs}ms, wallMs=${captureWallMs}ms < ${MIN_AUDIO_MS}ms) -> skipping native JNI call")
                clearBufferInMemory()
                callback.onGuardTriggered(GuardReason.TOO_SHORT, "Too short (${sampleDurationMs}ms < 250ms) — hold or speak longer")
                return
            }

            // Guard: Recording is quiet - no speech detected during session
            if (!hasSeenSpeech) {
                // Reached when the loop ended by user stop or by the ceiling without any chunk
                // reaching the speech threshold.
                Log.w(TAG, "GUARD_TRIGGERED: nothing_heard on stop (samples=$totalRecorded16k, sampleDurationMs=${sampleDurationMs}ms, hasSeenSpeech=false) -> skipping native JNI call")
                clearBufferInMemory()
                callback.onGuardTriggered(GuardReason.NOTHING_HEARD, "Nothing heard — tap mic and speak")
                return
            }

            // The tail is whatever takeReadyClauseIfEligible has not already drained, so it may be
            // only the last part of the recording.
            val tailSpeechMs: Long
            val tailSamples: FloatArray

            synchronized(chunkLock) {
                tailSpeechMs = speechSamplesInClause * 1000L / SAMPLE_RATE_16K
                // Drains everything left, converting it to floats and zeroing the stored chunks.
                tailSamples = drainBufferedSamplesLocked(bufferedSamples16k)

                // Clear all chunks and reset capture arrays
                inMemoryChunks16k.clear()
                // Reset again after the full drain so a clause reader running later finds an empty
                // buffer.
                headChunkOffset = 0
                bufferedSamples16k = 0
                speechSamplesInClause = 0
                lastSpeechBufferedSamples = 0
            }

            Log.i(TAG, "CAPTURE_COMPLETE: totalSamples=$totalRecorded16k totalDurationMs=${sampleDurationMs}ms tailSamples=${tailSamples.size} tailSpeechMs=${tailSpeechMs}ms stopReason=$reason")

            // totalDurationMs covers the whole session, while pcmFloats16k holds only the
            // undrained tail.
            callback.onCaptureComplete(
                pcmFloats16k = tailSamples,
                totalDurationMs = sampleDurationMs,
                tailSpeechMs = tailSpeechMs,
                stopReason = reason,
                stopWallRealtimeMs = stopRequestedMs
            )

        } catch (t: Throwable) {
            // Any throwable in setup or the loop becomes an AUDIO_RECORD_FAILURE guard after the
            // buffer is cleared.
            Log.e(TAG, "Unexpected exception in capture loop: ${t.message}", t)
            clearBufferInMemory()
            callback.onGuardTriggered(GuardReason.AUDIO_RECORD_FAILURE, "Microphone error: ${t.javaClass.simpleName}")
        } finally {
            // Releases the recorder on early returns and exceptions; after a normal finish record
            // is already null.
            safeReleaseRecorder(record)
            DictationSessionService.stop(appContext) // Stop the foreground service started above
            // Cleared last, so startCapture cannot begin a new session until the recorder is
            // released and the service call has run.
            isCapturing.set(false)
        }
    }

    /**
     * Tries VOICE_RECOGNITION first, then MIC, at the given rate and returns the first recorder
     * that reports STATE_INITIALIZED, or null if neither does.
     */
    @SuppressLint("MissingPermission")
    private fun tryCreateAudioRecord(sampleRate: Int, bufferSizeInBytes: Int): AudioRecord? {
        val sources = intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)
        for (src in sources) {
            try {
                val rec = AudioRecord(
                    src,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes
                )
                // The constructor can return an object that failed to initialise without throwing,
                // so its state is checked.
                if (rec.state == AudioRecord.STATE_INITIALIZED) {
                    return rec
                }
                // An uninitialised recorder is released before the next source is tried.
                rec.release()
            } catch (t: Throwable) {
                Log.w(TAG, "tryCreateAudioRecord failed for rate=$sampleRate source=$src: ${t.message}")
            }
        }
        return null
    }

    /**
     * Stops the recorder only if it is recording, then releases it; a null recorder does nothing.
     */
    private fun safeReleaseRecorder(recorder: AudioRecord?) {
        try {
            recorder?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
            }
        } catch (ignored: Throwable) {}

        // Release has its own try, so it still runs when stop throws.
        try {
            recorder?.release()
        } catch (ignored: Throwable) {}
    }
}
