/*
 * Declares Kotlin entry points to native code that loads ONNX models from file paths and returns
 * an opaque Long handle, which the run and release functions then take as their first argument.
 * Both libraries load once, when the object is first used.
 */
package com.raldarel.ime.voice

/** JNI bindings to the voice_ort_jni native library (uses onnxruntime). */
internal object VoiceOrtBridge {
    /**
     * The onnxruntime library is loaded first so that voice_ort_jni, which is built on it, can
     * resolve its symbols when it loads.
     */
    init {
        System.loadLibrary("onnxruntime")
        System.loadLibrary("voice_ort_jni")
    }

    /**
     * Takes three separate model paths and an intra-op thread count, unlike the single-path VITS
     * constructor below.
     */
    external fun nativeCreate(
        textEncoderPath: String,
        flowDecoderPath: String,
        vocoderPath: String,
        intraThreads: Int,
    ): Long

    /** Creates a single-model VITS engine. */
    external fun nativeCreateVits(modelPath: String, intraThreads: Int): Long

    external fun nativeRelease(handle: Long)

    external fun nativeReleaseVits(handle: Long)

    external fun nativeRunSyspinVits(
        handle: Long,
        tokens: LongArray,
        noiseScale: Float,
        lengthScale: Float,
        noiseScaleW: Float,
    ): FloatArray

    external fun nativeRunRasaVits(
        handle: Long,
        tokens: LongArray,
        noiseScale: Float,
        lengthScale: Float,
        noiseScaleW: Float,
        speakerId: Long,
        emotionId: Long,
    ): FloatArray

    external fun nativeRunTextEncoder(
        handle: Long,
        tokens: LongArray,
        languageId: Long,
        speakerId: Long,
        styleId: Long,
    ): Array<FloatArray>

    external fun nativeRunFlowDecoder(
        handle: Long,
        muY: FloatArray,
        yMask: FloatArray,
        cond: FloatArray,
        z: FloatArray,
        nChannels: Int,
        yPad: Int,
        nTimesteps: Int,
    ): FloatArray

    external fun nativeRunVocoder(
        handle: Long,
        mel: FloatArray,
        nChannels: Int,
        yLen: Int,
        nFft: Int,
        hop: Int,
        paddingCenter: Boolean,
    ): FloatArray
}
