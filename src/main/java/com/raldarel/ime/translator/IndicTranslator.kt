/*
 * Translates text between Indic languages by running an ONNX encoder and a greedy, cache-reusing
 * decoder loop over each sentence. translate collapses whitespace and splits the text into chunks
 * of at most about 220 characters. Each chunk goes to translateOne, which converts the script,
 * BPE-encodes the chunk, runs the encoder once and then picks tokens one at a time until the end
 * token or a length cap. The resulting ids are mapped back through the target vocabulary and
 * converted out of Devanagari. The three sessions are created in init and released by close.
 */
package com.raldarel.ime.translator

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Log
import java.io.Closeable
import java.io.File
import java.nio.LongBuffer
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * IndicTrans2 bridge: ONNX encoder/decoder sessions + BPE + Devanagari path in Kotlin.
 *
 * The first decoding step runs the uncached `decoder_model`; every later step feeds the
 * previous step's key/value outputs into `decoder_with_past_model`.
 */
class IndicTranslator(modelDir: File, threads: Int = 4) : Closeable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val encSession: OrtSession
    private val decSession: OrtSession /* first step only: no cache yet */
    private val decPastSession: OrtSession /* later steps, fed with the previous step's cache */

    /**
     * Token ids at or above this size are replaced with unkId before they reach the encoder.
     */
    private val srcDictSize: Int
    private val tgtDictSize: Int
    private val unkId: Int
    private val startId: Int
    private val eosId: Int
    private val layers: Int

    private val srcTokenizer: BpeTokenizer
    private val tgtIdToToken: Array<String?>

    /**
     * If any model or JSON load fails, close() runs and the exception is rethrown. The session
     * options are closed on both paths.
     */
    init {
        require(modelDir.isDirectory) { "Model directory does not exist: ${modelDir.absolutePath}" }

        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        try {
            encSession = env.createSession(File(modelDir, "encoder_model.onnx").absolutePath, opts)
            decSession = env.createSession(File(modelDir, "decoder_model.onnx").absolutePath, opts)
            decPastSession =
                env.createSession(File(modelDir, "decoder_with_past_model.onnx").absolutePath, opts)

            val tokMeta = JSONObject(File(modelDir, "tokenizer_meta.json").readText(Charsets.UTF_8))
            srcDictSize = tokMeta.getInt("src_dict_size")
            tgtDictSize = tokMeta.getInt("tgt_dict_size")
            unkId = tokMeta.getInt("unk_id")

            val generationConfig = File(modelDir, "generation_config.json")
            if (generationConfig.exists()) {
                val gen = JSONObject(generationConfig.readText(Charsets.UTF_8))
                // When the keys are absent, start and end both default to id 2, the same id used
                // when the file is missing.
                startId = gen.optInt("decoder_start_token_id", 2)
                eosId = gen.optInt("eos_token_id", 2)
            } else {
                startId = 2
                eosId = 2
            }

            // Decoder outputs: logits followed by four cache tensors per layer.
            layers = (decSession.numOutputs.toInt() - 1) / 4

            // With 25 decoder outputs, for example, this gives (25 - 1) / 4 = 6 layers.
            srcTokenizer = BpeTokenizer.loadSource(File(modelDir, "tokenizer_src.json"), unkId)
            tgtIdToToken = BpeTokenizer.loadTargetVocab(File(modelDir, "tokenizer_tgt.json"), tgtDictSize)
        } catch (e: Throwable) {
            // No object is returned, so the sessions already created are closed here.
            close()
            throw e
        } finally {
            opts.close()
        }

        Log.i(
            TAG,
            "Loaded IndicTranslator from ${modelDir.absolutePath}: " +
                "layers=$layers, srcDict=$srcDictSize, tgtDict=$tgtDictSize, " +
                "start=$startId, eos=$eosId",
        )
    }

    /**
     * Chunks that translate to an empty string are dropped rather than joined as extra spaces, and
     * blank input returns "" without running the models.
     */
    fun translate(text: String, src: String, tgt: String): String {
        val normalized = text.replace(Regex("\\s+"), " ").trim()
        if (normalized.isEmpty()) return ""
        val sentences = splitSentences(normalized)
        val outputs = sentences.mapNotNull { sentence ->
            translateOne(sentence, src, tgt).takeIf { it.isNotEmpty() }
        }
        return outputs.joinToString(" ").trim()
    }

    private fun translateOne(sentence: String, src: String, tgt: String): String {
        val preprocessed = IndicScript.toDevanagari(sentence, src)
        // Multilingual marker format: `<src> <tgt> <source…>`
        val markedSrc = "$src $tgt $preprocessed"
        val srcIds = srcTokenizer.encode(markedSrc, eosId)
        val inIds = LongArray(srcIds.size) { i ->
            val id = srcIds[i]
            // Out-of-range ids become unkId, so the encoder only receives ids below srcDictSize.
            if (id >= srcDictSize) unkId.toLong() else id.toLong()
        }
        // A single unpadded sequence is sent, so every position is attended to.
        val maskIds = LongArray(srcIds.size) { 1L }

        val inTensor = OnnxTensor.createTensor(
            env, LongBuffer.wrap(inIds), longArrayOf(1, inIds.size.toLong()),
        )
        val maskTensor = OnnxTensor.createTensor(
            env, LongBuffer.wrap(maskIds), longArrayOf(1, inIds.size.toLong()),
        )
        var encOut: OrtSession.Result? = null
        var last: OrtSession.Result? = null
        try {
            encOut = encSession.run(
                mapOf(
                    "input_ids" to inTensor,
                    "attention_mask" to maskTensor,
                ),
            )
            // The encoder hidden states are passed only to the first decoder step. Later steps
            // read the encoder key and value tensors from the previous step's outputs instead.
            val encoderHidden = encOut[0] as OnnxTensor

            // The length cap is 1.6 times the source length plus 16, clamped to 32..512. For
            // example, 10 ids give 32, 100 ids give 176, and 400 ids give 656, which is capped to
            // 512.
            val maxGen = min(
                512,
                max(32, (srcIds.size * 1.6).toInt() + 16),
            )

            // The capacity of maxGen + 1 leaves room for the leading start token.
            val outIds = ArrayList<Int>(maxGen + 1)
            outIds.add(startId)
            val recentTokens = ArrayList<Int>(maxGen)
            for (step in 0 until maxGen) {
                val lastTensor = OnnxTensor.createTensor(
                    env,
                    LongBuffer.wrap(longArrayOf(outIds.last().toLong())),
                    longArrayOf(1, 1),
                )
                val decOut = try {
                    val lastSnapshot = last
                    if (lastSnapshot != null) {
                        val inputs = HashMap<String, OnnxTensor>(2 + layers * 4)
                        inputs["input_ids"] = lastTensor
                        inputs["encoder_attention_mask"] = maskTensor
                        for (layer in 0 until layers) {
                            val base = layer * 4
                            // The outputs are ordered as logits followed by four tensors per
                            // layer, so layer 1 reads indices 5 through 8.
                            inputs["past_key_values.$layer.decoder.key"] = lastSnapshot[base + 1] as OnnxTensor
                            inputs["past_key_values.$layer.decoder.value"] = lastSnapshot[base + 2] as OnnxTensor
                            inputs["past_key_values.$layer.encoder.key"] = lastSnapshot[base + 3] as OnnxTensor
                            inputs["past_key_values.$layer.encoder.value"] = lastSnapshot[base + 4] as OnnxTensor
                        }
                        decPastSession.run(inputs)
                    } else {
                        decSession.run(
                            mapOf(
                                "input_ids" to lastTensor,
                                "encoder_hidden_states" to encoderHidden,
                                "encoder_attention_mask" to maskTensor,
                            ),
                        )
                    }
                } finally {
                    lastTensor.close()
                }
                // The previous step's cache has been consumed; keep only the newest outputs.
                last?.close()
                last = decOut

                val logits = decOut[0] as OnnxTensor
                // The first value is the highest-scoring token and the second is the runner-up.
                val (nextToken, deterministicNext) = topTwoArgmax(logits)

                // Break two-token repetition loops by falling back to the runner-up token.
                val loopTwo = recentTokens.size >= 6 &&
                    nextToken == recentTokens[recentTokens.size - 2] &&
                    recentTokens[recentTokens.size - 4] == recentTokens[recentTokens.size - 6]
                val finalSelected = if (loopTwo && deterministicNext == eosId) {
                    eosId
                } else if (loopTwo) {
                    deterministicNext
                } else {
                    nextToken
                }
                // The end token is never appended, so it does not reach decodeTargetIds.
                if (finalSelected == eosId) {
                    break
                }
                outIds.add(finalSelected)
                recentTokens.add(finalSelected)
            }
            val targetText = decodeTargetIds(outIds)
            return IndicScript.fromDevanagari(targetText, tgt)
        } finally {
            // These resources are released even when a session run or tensor cast throws.
            last?.close()
            encOut?.close()
            maskTensor.close()
            inTensor.close()
        }
    }

    /**
     * Only the final vocab-sized slice of the buffer is scanned, which holds the scores for the
     * newest position. Because the comparison is strict, ties keep the lower index. If vocab is 1,
     * the runner-up stays 0.
     */
    private fun topTwoArgmax(logitsTensor: OnnxTensor): Pair<Int, Int> {
        val logits = logitsTensor.floatBuffer
        val shape = logitsTensor.info.shape
        val vocab = shape[shape.lastIndex].toInt()
        val last = logits.remaining() - vocab
        var best = 0
        var second = 0
        var bestVal = Float.NEGATIVE_INFINITY
        var secondVal = Float.NEGATIVE_INFINITY
        for (i in 0 until vocab) {
            val v = logits.get(last + i)
            if (v > bestVal) {
                second = best
                secondVal = bestVal
                best = i
                bestVal = v
            } else if (v > secondVal) {
                second = i
                secondVal = v
            }
        }
        return best to second
    }

    /**
     * Ids 0, 1 and 2 are skipped, which includes the leading start token when startId is 2.
     * Out-of-range ids fall back to unkId, and both that entry and the special token strings are
     * dropped.
     */
    private fun decodeTargetIds(ids: List<Int>): String {
        val sb = StringBuilder()
        for (raw in ids) {
            val id = when (raw) {
                0, 1, 2 -> continue
                !in 0 until tgtDictSize -> unkId
                else -> raw
            }
            val token = tgtIdToToken.getOrNull(id) ?: continue
            if (token == "</s>" || token == "<pad>" || token == "<unk>" || token == "<s>") {
                continue
            }
            sb.append(token)
        }
        // The '▁' marker is turned into a space, and runs of whitespace are then collapsed and
        // trimmed.
        return sb
            .toString()
            .replace('▁', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun splitSentences(text: String, maxChars: Int = 220): List<String> {
        // The split happens only after a danda, period, '!' or '?' that is followed by whitespace,
        // so the punctuation stays with its sentence.
        val coarse = text.split(Regex("(?<=[।.!?])\\s+"))
            .map(String::trim)
            .filter(String::isNotEmpty)
        val chunks = ArrayList<String>(coarse.size)
        for (sentence in coarse) {
            if (sentence.length <= maxChars) {
                chunks.add(sentence)
                continue
            }
            var remainder = sentence
            while (remainder.length > maxChars) {
                // The preferred cut is the last comma at or before maxChars that is not before
                // maxChars/2 (110 by default). Failing that, it is the last space after index 0;
                // failing that, a hard cut at maxChars.
                val splitAt = remainder.lastIndexOf(',', maxChars)
                    .takeIf { it >= maxChars / 2 }
                    ?: remainder.lastIndexOf(' ', maxChars)
                    .takeIf { it > 0 }
                    ?: maxChars
                chunks.add(remainder.substring(0, splitAt).trim())
                // The comma at the cut starts the remainder and is trimmed off together with any
                // leading spaces.
                remainder = remainder.substring(splitAt).trimStart(' ', ',')
            }
            if (remainder.isNotEmpty()) {
                chunks.add(remainder)
            }
        }
        return chunks
    }

    /**
     * Each close is wrapped separately, so a failure in one still lets the others run.
     */
    override fun close() {
        runCatching { encSession.close() }
        runCatching { decSession.close() }
        runCatching { decPastSession.close() }
    }

    companion object {
        private const val TAG = "TRANSLATOR"
    }
}
