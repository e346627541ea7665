/*
 * Turns audio-capture events for one dictation session into UI changes and worker jobs on
 * SottoImeService. Start shows listening, RMS reports hand finished clauses to the worker while
 * speech continues, and both completion and guards give back audio focus. Completion also queues
 * the final flush on the worker.
 */
package com.raldarel.ime

import android.util.Log

import com.raldarel.ime.audio.AudioCaptureEngine

private const val TAG = "SottoImeService"

class MicCaptureCallback(
    private val capturedPair: SottoImeService.LanguagePair,
    private val capturedLang: SottoImeService.DictationLanguage,
    private val service: SottoImeService,
    private val session: SottoImeService.ClauseSession,
) : AudioCaptureEngine.Callback {

    override fun onCaptureStarted(capturePathDescription: String) {
        Log.i(TAG, "CAPTURE_STARTED: pair=${capturedPair.id} lang=${capturedLang.code} path=$capturePathDescription")
        service.updateUiState(
            SottoImeService.GlyphState.LISTENING,
            service.wordsListening(capturedPair),
            SottoImeService.PillFace.BLUE_LISTENING,
        )
    }

    // Once speech was heard and the silence reached 600 ms, take a ready clause
    // (if any) and decode it on the worker.
    override fun onRmsLevel(rms: Float, hasSeenSpeech: Boolean, currentSilenceMs: Long) {
        // Both conditions must hold, so no clause is taken before any speech or during a pause
        // shorter than 600 ms.
        if (!hasSeenSpeech || currentSilenceMs < 600L) return
        // Null means no clause is eligible yet, and nothing is queued.
        val flushedPcm = service.captureEngine.takeReadyClauseIfEligible(200L, 100L) ?: return
        // The number is taken before queuing, so each clause keeps the order in which it was
        // taken.
        val clauseNumber = session.nextClauseNumber()
        service.worker.execute { service.decodeAndCommitClause(session, clauseNumber, flushedPcm) }
    }

    override fun onCaptureComplete(
        pcmFloats16k: FloatArray,
        totalDurationMs: Long,
        tailSpeechMs: Long,
        stopReason: AudioCaptureEngine.StopReason,
        stopWallRealtimeMs: Long,
    ) {
        // Capture stopped — give back the dictation audio focus.
        service.abandonDictationAudioFocus()
        service.updateUiState(
            SottoImeService.GlyphState.TRANSCRIBING,
            service.wordsAfterStop(),
            SottoImeService.PillFace.BLUE_STILL,
        )
        // The final flush and delivery run on the worker, not on this callback.
        service.worker.execute {
            service.runFinalFlushAndDeliver(
                session,
                pcmFloats16k,
                totalDurationMs,
                tailSpeechMs,
                stopReason,
                stopWallRealtimeMs,
            )
        }
    }

    override fun onGuardTriggered(reason: AudioCaptureEngine.GuardReason, userMessage: String) {
        // Guard fired — give back the dictation audio focus.
        service.abandonDictationAudioFocus()
        // A guard from a session that is no longer active leaves the UI and in-flight flag alone,
        // but focus is still given back and the log still written.
        if (service.activeSessionId == session.id) {
            service.setInFlightFlag(false)
            service.updateUiState(
                SottoImeService.GlyphState.ERROR,
                service.wordsAtRest(capturedPair),
                SottoImeService.PillFace.COPPER,
            )
        }
        Log.w(TAG, "GUARD_UI_SHOWN: reason=$reason userMessage=\"$userMessage\"")
    }
}
