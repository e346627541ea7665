/*
 * Stand-in for libvoice_ort_jni (the VITS and indic-tiny-tts runners on onnxruntime), which no
 * package here provides. A handle stands for model files that exist; the runners compute a
 * waveform from their input: each non-blank token a short tone whose pitch follows its id.
 * The stand-in text encoder has 100 channels, KannadaVoice's default n_feats.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

#define ENCODER_CHANNELS 100
#define TONE_SAMPLES 1100

static jlong new_handle(JNIEnv *env, jstring *paths, int count) {
    for (int i = 0; i < count; i++) {
        const char *path = (*env)->GetStringUTFChars(env, paths[i], NULL);
        int ok = access(path, R_OK) == 0;
        (*env)->ReleaseStringUTFChars(env, paths[i], path);
        if (!ok) return 0;
    }
    return (jlong) (intptr_t) malloc(1);
}

static jfloatArray tones(JNIEnv *env, jlongArray tokens, jfloat lengthScale, jlong speakerId) {
    jsize n = (*env)->GetArrayLength(env, tokens);
    jlong *ids = (*env)->GetLongArrayElements(env, tokens, NULL);
    int per = (int) (TONE_SAMPLES * lengthScale);
    int voiced = 0;
    for (int i = 0; i < n; i++) if (ids[i] != ids[0]) voiced++;
    jfloatArray out = (*env)->NewFloatArray(env, voiced * per);
    float *wav = malloc(sizeof(float) * (voiced * per + 1));
    int pos = 0;
    for (int i = 0; i < n; i++) {
        if (ids[i] == ids[0]) continue;
        double hz = 150.0 + 5.0 * ids[i] + 20.0 * speakerId;
        for (int k = 0; k < per; k++) wav[pos++] = (float) (0.3 * sin(2.0 * M_PI * hz * k / 22050.0));
    }
    (*env)->SetFloatArrayRegion(env, out, 0, pos, wav);
    free(wav);
    (*env)->ReleaseLongArrayElements(env, tokens, ids, JNI_ABORT);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeCreate(JNIEnv *env, jobject thiz,
        jstring textEncoderPath, jstring flowDecoderPath, jstring vocoderPath, jint intraThreads) {
    jstring paths[] = { textEncoderPath, flowDecoderPath, vocoderPath };
    return new_handle(env, paths, 3);
}

JNIEXPORT jlong JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeCreateVits(JNIEnv *env, jobject thiz,
        jstring modelPath, jint intraThreads) {
    return new_handle(env, &modelPath, 1);
}

JNIEXPORT void JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeReleaseVits(JNIEnv *env, jobject thiz, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jfloatArray JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRunSyspinVits(JNIEnv *env, jobject thiz,
        jlong handle, jlongArray tokens, jfloat noiseScale, jfloat lengthScale, jfloat noiseScaleW) {
    return tones(env, tokens, lengthScale, 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRunRasaVits(JNIEnv *env, jobject thiz,
        jlong handle, jlongArray tokens, jfloat noiseScale, jfloat lengthScale, jfloat noiseScaleW,
        jlong speakerId, jlong emotionId) {
    return tones(env, tokens, lengthScale, speakerId);
}

/* Returns [mu (channels x tokens), log duration (tokens), mask (tokens)]. */
JNIEXPORT jobjectArray JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRunTextEncoder(JNIEnv *env, jobject thiz,
        jlong handle, jlongArray tokens, jlong languageId, jlong speakerId, jlong styleId) {
    jsize n = (*env)->GetArrayLength(env, tokens);
    jlong *ids = (*env)->GetLongArrayElements(env, tokens, NULL);
    float *mu = malloc(sizeof(float) * (ENCODER_CHANNELS * n + 1));
    float *logDuration = malloc(sizeof(float) * (n + 1));
    float *mask = malloc(sizeof(float) * (n + 1));
    for (int t = 0; t < n; t++) {
        for (int c = 0; c < ENCODER_CHANNELS; c++) mu[c * n + t] = (float) (((ids[t] + c + speakerId) % 7) - 3) * 0.1f;
        logDuration[t] = (float) log(2.0 + ids[t] % 3);
        mask[t] = 1.0f;
    }
    jobjectArray out = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[F"), NULL);
    float *parts[] = { mu, logDuration, mask };
    jsize sizes[] = { ENCODER_CHANNELS * n, n, n };
    for (int i = 0; i < 3; i++) {
        jfloatArray a = (*env)->NewFloatArray(env, sizes[i]);
        (*env)->SetFloatArrayRegion(env, a, 0, sizes[i], parts[i]);
        (*env)->SetObjectArrayElement(env, out, i, a);
        free(parts[i]);
    }
    (*env)->ReleaseLongArrayElements(env, tokens, ids, JNI_ABORT);
    return out;
}

/* Returns channels x yPad values: the prior mean plus a little of the noise, masked per frame. */
JNIEXPORT jfloatArray JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRunFlowDecoder(JNIEnv *env, jobject thiz,
        jlong handle, jfloatArray muY, jfloatArray yMask, jfloatArray cond, jfloatArray z,
        jint nChannels, jint yPad, jint nTimesteps) {
    jsize n = nChannels * yPad;
    float *mu = (*env)->GetFloatArrayElements(env, muY, NULL);
    float *mask = (*env)->GetFloatArrayElements(env, yMask, NULL);
    float *noise = (*env)->GetFloatArrayElements(env, z, NULL);
    float *dec = malloc(sizeof(float) * (n + 1));
    for (int i = 0; i < n; i++) dec[i] = (mu[i] + noise[i] / (nTimesteps + 1)) * mask[i % yPad];
    jfloatArray out = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, out, 0, n, dec);
    free(dec);
    (*env)->ReleaseFloatArrayElements(env, muY, mu, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, yMask, mask, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, z, noise, JNI_ABORT);
    return out;
}

/* Returns yLen x hop samples: each frame a tone whose loudness follows the frame's mean mel. */
JNIEXPORT jfloatArray JNICALL Java_com_raldarel_ime_voice_VoiceOrtBridge_nativeRunVocoder(JNIEnv *env, jobject thiz,
        jlong handle, jfloatArray melArray, jint nChannels, jint yLen, jint nFft, jint hop, jboolean paddingCenter) {
    float *mel = (*env)->GetFloatArrayElements(env, melArray, NULL);
    jsize n = yLen * hop;
    float *wav = malloc(sizeof(float) * (n + 1));
    for (int f = 0; f < yLen; f++) {
        double mean = 0.0;
        for (int c = 0; c < nChannels; c++) mean += mel[c * yLen + f];
        double amplitude = 0.1 + 0.2 / (1.0 + exp(-mean / nChannels));
        for (int k = 0; k < hop; k++) {
            int i = f * hop + k;
            wav[i] = (float) (amplitude * sin(2.0 * M_PI * 220.0 * i / 24000.0));
        }
    }
    jfloatArray out = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, out, 0, n, wav);
    free(wav);
    (*env)->ReleaseFloatArrayElements(env, melArray, mel, JNI_ABORT);
    return out;
}
