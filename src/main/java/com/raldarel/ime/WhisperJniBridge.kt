package com.raldarel.ime

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil

object WhisperJniBridge {
    init {
        System.loadLibrary("whisper_jni")
    }

    external fun initContext(modelPath: String): Long
    external fun transcribePcm(
        contextPtr: Long,
        pcmSamples: FloatArray,
        initialPrompt: String,
        audioCtxOverride: Int,
        nThreads: Int,
        language: String,
    ): String
    external fun freeContext(contextPtr: Long)

    /**
     * Audio context size for a clip of [numSamples] 16 kHz samples: 50 frames per second
     * of audio plus one second of slack, rounded up to a multiple of 64 and clamped to
     * the range 64..1500.
     */
    fun computeDynamicAudioCtx(numSamples: Int): Int {
        val durationSeconds = numSamples.toDouble() / 16000.0
        // Example: 160000 samples is 10 s, so 50 * 11 = 550, rounded up to 576. An empty clip
        // gives 50, rounded up to 64.
        val dynamicCtx = (ceil(50.0 * (durationSeconds + 1.0)).toInt() + 63) / 64 * 64
        // Clips longer than about 28.5 s are capped at 1500.
        return dynamicCtx.coerceIn(64, 1500)
    }

    /**
     * Reads a 16 kHz mono 16-bit PCM WAV file into samples in [-1, 1). Finds the "data"
     * chunk rather than assuming a canonical 44-byte header, falling back to offset 44
     * when no such chunk is found.
     */
    fun readWav16kMono(file: File): FloatArray {
        RandomAccessFile(file, "r").use { raf ->
            val bytes = ByteArray(raf.length().toInt())
            raf.readFully(bytes)
            var dataOffset = 44
            var dataSize = bytes.size - 44
            // The chunk scan starts after the 12-byte RIFF header ("RIFF", size, "WAVE").
            var pos = 12
            while (pos + 8 <= bytes.size) {
                val chunkId = String(bytes, pos, 4, Charsets.US_ASCII)
                // Chunk sizes are unsigned 32-bit, so 0xFFFFFFFF is a large size and not -1.
                val chunkSize = ByteBuffer.wrap(bytes, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                if (chunkId == "data") {
                    dataOffset = pos + 8
                    // A declared size larger than the bytes actually present (such as the all-ones
                    // size a streaming recorder leaves) is cut to what the file holds.
                    dataSize = minOf(chunkSize, (bytes.size - dataOffset).toLong()).toInt()
                    break
                }
                // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
                pos = minOf(pos + 8 + chunkSize + (chunkSize and 1), bytes.size.toLong()).toInt()
            }
            // An odd trailing byte is dropped.
            val sampleCount = dataSize / 2
            val samples = FloatArray(sampleCount)
            val buf = ByteBuffer.wrap(bytes, dataOffset, sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until sampleCount) {
                // Dividing by 32768 maps -32768..32767 onto [-1, 1).
                samples[i] = buf.short / 32768.0f
            }
            return samples
        }
    }

    /**
     * Current resident set size (VmRSS) of this process in KB, read from
     * /proc/self/status, or -1 if it can't be read or parsed.
     */
    fun readVmRssKb(): Long {
        return try {
            BufferedReader(InputStreamReader(FileInputStream(File("/proc/self/status")), Charsets.UTF_8)).use { reader ->
                val line = reader.lineSequence().firstOrNull { it.startsWith("VmRSS:") } ?: return -1L
                // The line looks like "VmRSS:   12345 kB"; this keeps 12345.
                line.substringAfter("VmRSS:").trim().substringBefore(" ").trim().toLongOrNull() ?: -1L
            }
        } catch (t: Throwable) {
            -1L
        }
    }
}
