/*
 * Stand-in for libwhisper_jni (whisper.cpp's JNI wrapper), which no package here provides.
 * The "model" is a plain word list, one word a line. A waveform is read the plain way the
 * sherpa-onnx stand-in reads it too: 10 ms frames with RMS >= 0.015 are loud, loud runs are
 * split by at least 100 ms of quiet, and each run gives one word: the line whose index is the
 * run's zero-crossing frequency divided by 100 Hz, rounded.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 160
#define GAP_FRAMES 10

typedef struct {
    char **words;
    int count;
} WordList;

static int frame_loud(const float *pcm, int start, int n) {
    double sum = 0.0;
    for (int i = start; i < start + n; i++) sum += (double) pcm[i] * pcm[i];
    return sqrt(sum / n) >= 0.015;
}

static long run_word_id(const float *pcm, int start, int end) {
    int crossings = 0;
    for (int i = start + 1; i < end; i++) {
        if ((pcm[i - 1] >= 0.0f) != (pcm[i] >= 0.0f)) crossings++;
    }
    double seconds = (end - start) / 16000.0;
    return lround(crossings / 2.0 / seconds / 100.0);
}

JNIEXPORT jlong JNICALL Java_com_raldarel_ime_WhisperJniBridge_initContext(
        JNIEnv *env, jobject thiz, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (f == NULL) return 0;
    WordList *list = calloc(1, sizeof(WordList));
    char line[512];
    while (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        list->words = realloc(list->words, sizeof(char *) * (list->count + 1));
        list->words[list->count++] = strdup(line);
    }
    fclose(f);
    if (list->count == 0) {
        free(list);
        return 0;
    }
    return (jlong) (intptr_t) list;
}

JNIEXPORT jstring JNICALL Java_com_raldarel_ime_WhisperJniBridge_transcribePcm(
        JNIEnv *env, jobject thiz, jlong contextPtr, jfloatArray pcmSamples, jstring initialPrompt,
        jint audioCtxOverride, jint nThreads, jstring language) {
    WordList *list = (WordList *) (intptr_t) contextPtr;
    if (list == NULL) return (*env)->NewStringUTF(env, "");
    int n = (*env)->GetArrayLength(env, pcmSamples);
    float *pcm = (*env)->GetFloatArrayElements(env, pcmSamples, NULL);
    size_t cap = 64, len = 0;
    char *text = calloc(cap, 1);
    int runStart = -1, runEnd = -1;
    for (int frame = 0; frame * FRAME <= n; frame++) {
        int start = frame * FRAME;
        int loud = start + FRAME <= n && frame_loud(pcm, start, FRAME);
        if (loud) {
            if (runStart < 0) runStart = start;
            runEnd = start + FRAME;
        }
        int gapOver = runStart >= 0 && (start - runEnd >= GAP_FRAMES * FRAME || start + FRAME > n);
        if (gapOver) {
            long id = run_word_id(pcm, runStart, runEnd);
            if (id >= 0 && id < list->count && list->words[id][0] != '\0') {
                const char *word = list->words[id];
                size_t need = len + strlen(word) + 2;
                if (need > cap) {
                    cap = need * 2;
                    text = realloc(text, cap);
                }
                if (len > 0) text[len++] = ' ';
                strcpy(text + len, word);
                len += strlen(word);
            }
            runStart = -1;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, pcmSamples, pcm, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT void JNICALL Java_com_raldarel_ime_WhisperJniBridge_freeContext(
        JNIEnv *env, jobject thiz, jlong contextPtr) {
    WordList *list = (WordList *) (intptr_t) contextPtr;
    if (list == NULL) return;
    for (int i = 0; i < list->count; i++) free(list->words[i]);
    free(list->words);
    free(list);
}
