package com.raldarel.ime

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KannadaEarTest {
    private val filesDir: File = RuntimeEnvironment.getApplication().filesDir
    private val packDir = File(filesDir, "models/kn")
    private val ear = KannadaEar()

    private fun floats(pcm: ShortArray) = FloatArray(pcm.size) { pcm[it] / 32768f }

    @Test
    fun transcribesTwoBurstsAsTwoSymbolsInOrder() {
        placeDictationModels(filesDir)
        val (model, tokens) = ear.resolveModelFiles(filesDir, "kn")!!
        ear.load("kn", model, tokens)
        assertEquals("ನಮಸ್ಕಾರ ಗೆಳೆಯ", ear.transcribe(floats(tone(300, 300) + silence(300) + tone(500, 300))))
        ear.release()
        assertFalse(ear.isLoaded)
    }

    @Test
    fun theLanguageNamedModelWinsAndEmptyFilesCountAsAbsent() {
        placeDictationModels(filesDir)
        val generic = File(packDir, "model.int8.onnx").apply { writeText("generic") }
        assertEquals(File(packDir, "model.kn.int8.onnx"), ear.resolveModelFiles(filesDir, "kn")!!.first)
        File(packDir, "model.kn.int8.onnx").writeText("")
        assertEquals(generic, ear.resolveModelFiles(filesDir, "kn")!!.first)
        File(packDir, "tokens.txt").writeText("")
        assertNull(ear.resolveModelFiles(filesDir, "kn"))
    }

    @Test
    fun loadRefusesAShortTokenTableAndDoesNotReloadTheSameModel() {
        placeDictationModels(filesDir)
        val (model, tokens) = ear.resolveModelFiles(filesDir, "kn")!!
        val firstLoadMs = ear.load("kn", model, tokens)
        // A second load of the same language and model neither re-reads tokens nor reloads.
        tokens.writeText("<blk> 0\n")
        assertEquals(firstLoadMs, ear.load("kn", model, tokens))
        assertTrue(ear.isLoadedFor("kn"))
        val failure = runCatching { ear.load("hi", model, tokens) }.exceptionOrNull()
        assertTrue(failure is IllegalStateException)
        assertFalse(ear.isLoaded)
    }
}
