/*
 * Builds the files an IndicTranslator directory holds from a word dictionary. write first fills a
 * source vocabulary in which every whole source word is one piece reachable by left-to-right
 * merges, a target vocabulary of the translations, and a table from source id to target id; it
 * then writes the tokenizer and config JSON and three ONNX graphs that carry that table as an
 * initializer. Proto, a minimal protobuf writer, serialises the graphs through tensor, attr, node,
 * valueInfo and model, each nesting smaller messages into larger ones.
 */
package com.raldarel.ime.translator

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a tiny IndicTranslator bundle: a BPE tokenizer for a few words and three ONNX models
 * (encoder, decoder, decoder with one layer's past) that translate word by word. Each decoding
 * step reads the source id at its position (the past decoder key's length) from the encoder's
 * states and looks it up in the dictionary table, so the output follows the source text.
 * onnxruntime's jar has no ONNX writer: the protobuf is written here.
 */
object TinyTranslatorBundle {
    /** English words to Devanagari ones (the target script for every Indic language). */
    val EN_INDIC = mapOf("room" to "कमरा", "tariff" to "शुल्क", "you" to "आप", "now?" to "अब")

    /** Kannada and Hindi words to English ones. */
    val INDIC_EN = mapOf("ನಿನ್ನೆ" to "yesterday", "ನಾನು" to "I", "ಮಳೆ" to "rain", "कल" to "yesterday", "मैं" to "I", "बारिश" to "rain")

    /**
     * Ids 0 to 3 in both vocabularies, so </s> is 2 and <unk> is 3, matching the ids written to
     * tokenizer_meta.json and generation_config.json.
     */
    private val SPECIALS = listOf("<s>", "<pad>", "</s>", "<unk>")
    /**
     * Language tags take source ids 4 to 6 and are written as added tokens.
     */
    private val TAGS = listOf("eng_Latn", "kan_Knda", "hin_Deva")

    /**
     * Overwrites any files of the same names in dir.
     */
    fun write(dir: File, dictionary: Map<String, String>) {
        dir.mkdirs()
        // Keys are stored as they will be tokenised: run through the kan_Knda mapping and prefixed
        // with ▁; if two keys come out the same, mapKeys keeps the later one.
        val words = dictionary.mapKeys { (word, _) -> "▁" + IndicScript.toDevanagari(word, "kan_Knda") }
        // Each new entry's id is the map's size when it is added, so ids follow insertion order
        // without gaps.
        val srcVocab = LinkedHashMap<String, Int>()
        (SPECIALS + TAGS).forEach { srcVocab[it] = srcVocab.size }
        // The set drops merges that words with a shared prefix both produce; first-seen order
        // stays, and that order is the rank in the written list.
        val merges = LinkedHashSet<String>()
        for (word in words.keys) {
            var piece = ""
            // Walks every prefix of the word: for "▁you" the pieces are ▁, y, ▁y, o, ▁yo, u and
            // ▁you, with merges "▁ y", "▁y o" and "▁yo u", so merging left to right rebuilds the
            // whole word as one piece.
            word.codePoints().forEach { cp ->
                val ch = String(Character.toChars(cp))
                // putIfAbsent keeps the first id of a character or prefix shared by several words.
                srcVocab.putIfAbsent(ch, srcVocab.size)
                if (piece.isNotEmpty()) merges += "$piece $ch"
                piece += ch
                srcVocab.putIfAbsent(piece, srcVocab.size)
            }
        }
        val tgtVocab = LinkedHashMap<String, Int>()
        SPECIALS.forEach { tgtVocab[it] = tgtVocab.size }
        // Duplicate translations share one id: in INDIC_EN, "yesterday", "I" and "rain" each
        // appear twice but get a single entry.
        words.values.forEach { tgtVocab.putIfAbsent("▁$it", tgtVocab.size) }
        // Source id -> target id: specials keep theirs, tags become <pad>, other pieces <unk>.
        val table = LongArray(srcVocab.size) { id -> if (id < SPECIALS.size) id.toLong() else if (id < SPECIALS.size + TAGS.size) 1L else 3L }
        // Only whole-word pieces get a real target; getValue cannot miss, as every word and target
        // was added above.
        words.forEach { (word, target) -> table[srcVocab.getValue(word)] = tgtVocab.getValue("▁$target").toLong() }

        val added = JSONArray(TAGS.map { JSONObject().put("id", srcVocab[it]).put("content", it).put("rstrip", true) })
        // The cast selects JSONObject's Map constructor, so vocab is written as piece to id.
        File(dir, "tokenizer_src.json").writeText(
            JSONObject().put("added_tokens", added).put("model", JSONObject().put("vocab", JSONObject(srcVocab as Map<*, *>)).put("merges", JSONArray(merges.toList()))).toString(),
        )
        File(dir, "tokenizer_tgt.json").writeText(JSONObject().put("model", JSONObject().put("vocab", JSONObject(tgtVocab as Map<*, *>))).toString())
        // Sizes are taken after all words are added.
        File(dir, "tokenizer_meta.json").writeText("""{"src_dict_size":${srcVocab.size},"tgt_dict_size":${tgtVocab.size},"unk_id":3}""")
        // Decoding starts from id 2 and ends on id 2, </s>.
        File(dir, "generation_config.json").writeText("""{"decoder_start_token_id":2,"eos_token_id":2}""")
        File(dir, "encoder_model.onnx").writeBytes(encoder())
        File(dir, "decoder_model.onnx").writeBytes(decoder(table, tgtVocab.size, withPast = false))
        File(dir, "decoder_with_past_model.onnx").writeBytes(decoder(table, tgtVocab.size, withPast = true))
    }

    /**
     * ONNX TensorProto element type codes for float and int64.
     */
    private const val FLOAT = 1L
    private const val INT64 = 7L

    /** last_hidden_state [1, S, 1] holds the source ids as floats. */
    private fun encoder(): ByteArray = model(
        listOf(
            node("Cast", listOf("input_ids"), listOf("ids_f"), attr("to", FLOAT)),
            node("Unsqueeze", listOf("ids_f", "axis2"), listOf("last_hidden_state")),
        ),
        listOf(tensor("axis2", longArrayOf(1), longArrayOf(2))),
        listOf("input_ids" to INT64, "attention_mask" to INT64),
        listOf("last_hidden_state"),
    )

    /**
     * Both variants look up the same table; withPast chooses whether encoder states arrive as an
     * input or as the past encoder key, and whether the position is counted from the past or fixed
     * at 0.
     */
    private fun decoder(table: LongArray, vocab: Int, withPast: Boolean): ByteArray {
        val p = "past_key_values.0"
        val enc = if (withPast) "$p.encoder.key" else "encoder_hidden_states"
        // Common to both: the incoming token id becomes a float key with a trailing axis of 1, and
        // the encoder states, holding source ids as floats, turn back into a flat int64 list.
        val nodes = mutableListOf(
            node("Cast", listOf("input_ids"), listOf("step_f"), attr("to", FLOAT)),
            node("Unsqueeze", listOf("step_f", "axis2"), listOf("step_key")),
            node("Cast", listOf(enc), listOf("enc_i"), attr("to", INT64)),
            node("Reshape", listOf("enc_i", "flat"), listOf("source_ids")),
        )
        // Each step appends its key along axis 1, so the past key's length counts the steps taken;
        // position is min(steps, source length - 1), so with 5 source ids and 7 past steps it
        // reads index 4, the last one, again. Encoder key and value pass through unchanged.
        if (withPast) {
            nodes += listOf(
                node("Concat", listOf("$p.decoder.key", "step_key"), listOf("present.0.decoder.key"), attr("axis", 1)),
                node("Shape", listOf("$p.decoder.key"), listOf("past_shape")),
                node("Gather", listOf("past_shape", "one"), listOf("steps")),
                node("Shape", listOf(enc), listOf("enc_shape")),
                node("Gather", listOf("enc_shape", "one"), listOf("source_len")),
                node("Sub", listOf("source_len", "one"), listOf("last")),
                node("Min", listOf("steps", "last"), listOf("position")),
                node("Identity", listOf("$p.encoder.key"), listOf("present.0.encoder.key")),
                node("Identity", listOf("$p.encoder.value"), listOf("present.0.encoder.value")),
            )
        } else {
            // On the first step position is the constant 0, and the encoder states become the
            // present encoder key and value, which the with-past model reads on later steps.
            nodes += listOf(
                node("Identity", listOf("step_key"), listOf("present.0.decoder.key")),
                node("Identity", listOf("zero"), listOf("position")),
                node("Identity", listOf(enc), listOf("present.0.encoder.key")),
                node("Identity", listOf(enc), listOf("present.0.encoder.value")),
            )
        }
        // The value output copies the key. The gathers map source_ids[position] through table to
        // one target id, reshaped to [1, 1]; OneHot with depth equal to the target vocabulary size
        // and values (0, 1) gives logits of shape [1, 1, vocab] with a single 1 at that id.
        nodes += listOf(
            node("Identity", listOf("present.0.decoder.key"), listOf("present.0.decoder.value")),
            node("Gather", listOf("source_ids", "position"), listOf("source_id")),
            node("Gather", listOf("table", "source_id"), listOf("target_id")),
            node("Reshape", listOf("target_id", "one_by_one"), listOf("target_ids")),
            node("OneHot", listOf("target_ids", "depth", "off_on"), listOf("logits")),
        )
        // The with-past model takes no encoder_hidden_states; the source ids reach it through the
        // past encoder key.
        val inputs = if (withPast) {
            listOf("input_ids" to INT64, "encoder_attention_mask" to INT64) +
                listOf("decoder.key", "decoder.value", "encoder.key", "encoder.value").map { "$p.$it" to FLOAT }
        } else {
            listOf("input_ids" to INT64, "encoder_hidden_states" to FLOAT, "encoder_attention_mask" to INT64)
        }
        // one and zero are scalars (empty dims); off_on is built inline as a float tensor of shape
        // [2] holding 0 and 1, since tensor writes only int64.
        return model(
            nodes,
            listOf(
                tensor("axis2", longArrayOf(1), longArrayOf(2)),
                tensor("flat", longArrayOf(1), longArrayOf(-1)),
                if (withPast) tensor("one", longArrayOf(), longArrayOf(1)) else tensor("zero", longArrayOf(), longArrayOf(0)),
                tensor("one_by_one", longArrayOf(2), longArrayOf(1, 1)),
                tensor("depth", longArrayOf(1), longArrayOf(vocab.toLong())),
                tensor("table", longArrayOf(table.size.toLong()), table),
                Proto().int(1, 2).int(2, FLOAT).str(8, "off_on")
                    .bytes(9, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(0f).putFloat(1f).array()),
            ),
            inputs,
            listOf("logits") + listOf("decoder.key", "decoder.value", "encoder.key", "encoder.value").map { "present.0.$it" },
        )
    }

    /** Protobuf fields, as ONNX's messages need them. */
    private class Proto {
        /**
         * Bytes of the message built so far; msg copies them into an enclosing message.
         */
        val out = ByteArrayOutputStream()

        /**
         * Base-128 varint, low 7 bits first with the top bit set on every byte but the last: 300
         * becomes 0xAC 0x02. A negative value takes ten bytes, as ushr shifts zeros in.
         */
        private fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        /**
         * Tag with wire type 0 (varint), then the value.
         */
        fun int(field: Int, value: Long) = apply { varint((field shl 3).toLong()); varint(value) }

        fun bytes(field: Int, value: ByteArray) = apply {
            // Wire type 2, length-delimited: tag, byte length, then the bytes.
            varint((field shl 3 or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        /**
         * toByteArray encodes as UTF-8.
         */
        fun str(field: Int, value: String) = bytes(field, value.toByteArray())

        /**
         * A nested message is written as a length-delimited field holding its bytes.
         */
        fun msg(field: Int, value: Proto) = bytes(field, value.out.toByteArray())
    }

    /**
     * TensorProto fields dims (1), data_type (2), name (8) and raw_data (9) as little-endian
     * int64; empty dims gives a scalar.
     */
    private fun tensor(name: String, dims: LongArray, values: LongArray): Proto {
        val raw = ByteBuffer.allocate(values.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { raw.putLong(it) }
        return Proto().apply { dims.forEach { int(1, it) } }.int(2, INT64).str(8, name).bytes(9, raw.array())
    }

    /**
     * AttributeProto name (1), i (3) and type (20), where 2 marks an int attribute.
     */
    private fun attr(name: String, value: Long) = Proto().str(1, name).int(3, value).int(20, 2)

    /**
     * NodeProto inputs (1), outputs (2), op_type (4) and attributes (5); nodes are left unnamed.
     */
    private fun node(op: String, inputs: List<String>, outputs: List<String>, vararg attrs: Proto) = Proto().apply {
        inputs.forEach { str(1, it) }
        outputs.forEach { str(2, it) }
        str(4, op)
        attrs.forEach { msg(5, it) }
    }

    /**
     * ValueInfoProto with only a tensor element type and no shape, so any shape is accepted.
     */
    private fun valueInfo(name: String, type: Long) = Proto().str(1, name).msg(2, Proto().msg(1, Proto().int(1, type)))

    /**
     * GraphProto nodes (1), name (2), initializers (5), inputs (11) and outputs (12); outputs are
     * typed float when named logits, present.* or last_hidden_state, otherwise int64.
     */
    private fun model(nodes: List<Proto>, initializers: List<Proto>, inputs: List<Pair<String, Long>>, outputs: List<String>): ByteArray {
        val graph = Proto().str(2, "tiny")
        nodes.forEach { graph.msg(1, it) }
        initializers.forEach { graph.msg(5, it) }
        inputs.forEach { (name, type) -> graph.msg(11, valueInfo(name, type)) }
        outputs.forEach { graph.msg(12, valueInfo(it, if (it == "logits" || it.startsWith("present") || it == "last_hidden_state") FLOAT else INT64)) }
        // ModelProto IR version 8 (field 1), one opset import at version 13 (field 8) and the
        // graph (field 7); from opset 13 Unsqueeze takes its axes as an input, which the axis2
        // initializer supplies.
        return Proto().int(1, 8).msg(8, Proto().str(1, "").int(2, 13)).msg(7, graph).out.toByteArray()
    }
}
