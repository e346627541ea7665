/*
 * Checks how WhisperJniBridge.readWav16kMono walks WAV chunks and converts samples, and the bounds
 * of computeDynamicAudioCtx, against hand-built byte buffers.
 */
package com.raldarel.ime

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhisperJniBridgeTest {
    @Test
    fun readWavFindsTheDataChunkAfterOtherChunksAndDropsAnOddByte() {
        // 12 bytes of RIFF header, an 8-byte LIST header with 3 bytes and 1 pad byte, then an
        // 8-byte data header and 5 data bytes: 37 in all.
        val wav = ByteBuffer.allocate(12 + 8 + 3 + 1 + 8 + 5).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is left 0, so the read must not depend on it.
        wav.put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
        // An odd-sized LIST chunk is padded to an even length.
        wav.put("LIST".toByteArray()).putInt(3).put(byteArrayOf(1, 2, 3, 0))
        // Five data bytes hold two samples and a stray byte: 16384 / 32768 gives 0.5 and -32768
        // gives -1.0, while the 7 is dropped.
        wav.put("data".toByteArray()).putInt(5).putShort(16384).putShort(-32768).put(7)
        val file = File.createTempFile("clip", ".wav").apply { writeBytes(wav.array()) }
        assertArrayEquals(floatArrayOf(0.5f, -1f), WhisperJniBridge.readWav16kMono(file), 0f)
    }

    @Test
    fun readWavTakesAnAllOnesDataSizeAsTheRestOfTheFile() {
        val pcm = tone(440, 100)
        // Offset 40 is the data chunk's size field in the 44-byte header; -1 writes 0xFFFFFFFF
        // there.
        val wav = ByteBuffer.wrap(wavBytes(pcm)).order(ByteOrder.LITTLE_ENDIAN).putInt(40, -1).array()
        val file = File.createTempFile("stream", ".wav").apply { writeBytes(wav) }
        // 100 ms at 16 kHz is 1,600 samples, all of which must be read.
        assertEquals(pcm.size, WhisperJniBridge.readWav16kMono(file).size)
    }

    @Test
    fun audioContextFollowsTheClipLengthWithinItsBounds() {
        // Zero samples hits the floor of 64, ten seconds (160,000 samples) gives 576, and forty
        // seconds hits the ceiling of 1500.
        assertEquals(64, WhisperJniBridge.computeDynamicAudioCtx(0))
        assertEquals(576, WhisperJniBridge.computeDynamicAudioCtx(160_000))
        assertEquals(1500, WhisperJniBridge.computeDynamicAudioCtx(16_000 * 40))
    }
}
