package com.raldarel.ime

import com.raldarel.ime.SottoImeService.DictationLanguage
import com.raldarel.ime.SottoImeService.PillFace
import android.app.Notification
import com.raldarel.ime.SottoImeService.GlyphState
import com.raldarel.ime.audio.DictationSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SottoImeServiceTest {
    private val twoBursts = tone(300, 400) + silence(800) + tone(500, 400) + silence(200)

    @Test
    fun englishDictationCommitsAClauseAtThePauseAndTheTailOnStopCleanedByHarper() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir, kannada = false)
        val host = KeyboardHost()
        // "hello", a pause, then "a apple" in one clause, which Harper makes "an apple".
        val speech = tone(300, 400) + silence(800) + tone(700, 300) + silence(200) + tone(600, 300) + silence(200)
        host.dictate(Mic(speech, silenceAfterEnd = false), tapAtEnd = true)
        assertEquals("hello an apple", host.editor.text.toString())
        assertEquals(PillFace.STANDBY, host.service.shownFace)
    }

    @Test
    fun kannadaDictationGoesThroughKannadaEar() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir)
        val host = KeyboardHost(DictationLanguage.KANNADA)
        host.dictate(Mic(twoBursts))
        assertEquals("ನಮಸ್ಕಾರ ಗೆಳೆಯ", host.editor.text.toString())
    }

    @Test
    fun guardsEndInTheErrorFaceAndTheNextTapStartsAgain() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir, kannada = false)
        val host = KeyboardHost()
        // Stopped after 100 ms: too short.
        host.dictate(Mic(tone(300, 100), silenceAfterEnd = false), tapAtEnd = true)
        assertEquals(PillFace.COPPER, host.service.shownFace)
        assertEquals(host.service.wordsAtRest(SottoImeService.LanguagePair.ENGLISH_KANNADA), host.words)
        // Twelve seconds of silence: nothing heard.
        host.dictate(Mic(ShortArray(0)))
        assertEquals(GlyphState.ERROR, host.service.shownGlyph)
        assertEquals(PillFace.COPPER, host.service.shownFace)
        host.dictate(Mic(tone(500, 400)))
        assertEquals("world", host.editor.text.toString())
    }

    @Test
    fun whileCapturingTheMicrophoneServiceHoldsItsNotification() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir, kannada = false)
        val host = KeyboardHost()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        org.robolectric.shadows.ShadowAudioRecord.setSource(Mic(tone(300, 400), silenceAfterEnd = false))
        host.tapPill()
        waitUntil { host.service.shownGlyph == GlyphState.LISTENING }
        assertEquals(DictationSessionService::class.java.name, app.nextStartedService.component!!.className)
        val service = Robolectric.buildService(DictationSessionService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        host.tapPill()
        waitUntil { host.service.shownGlyph == GlyphState.IDLE }
        assertEquals(DictationSessionService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
