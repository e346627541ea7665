package com.raldarel.ime

import com.raldarel.ime.SottoImeService.DictationLanguage
import com.raldarel.ime.SottoImeService.PillFace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SottoImeServiceTest {
    private val twoBursts = tone(300, 400) + silence(800) + tone(500, 400) + silence(200)

    @Test
    fun englishDictationCommitsAClauseAtThePauseAndTheTailOnStop() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir, kannada = false)
        val host = KeyboardHost()
        host.dictate(Mic(twoBursts, silenceAfterEnd = false), tapAtEnd = true)
        assertEquals("hello world", host.editor.text.toString())
        assertEquals(PillFace.STANDBY, host.service.shownFace)
    }

    @Test
    fun kannadaDictationGoesThroughKannadaEar() {
        placeDictationModels(RuntimeEnvironment.getApplication().filesDir)
        val host = KeyboardHost(DictationLanguage.KANNADA)
        host.dictate(Mic(twoBursts))
        assertEquals("ನಮಸ್ಕಾರ ಗೆಳೆಯ", host.editor.text.toString())
    }
}
