/*
 * Stand-in for libharper_ffi (the Harper grammar checker's native library), which no package
 * here provides. check() finds the article lints in the text it is given: "a" before a word
 * that starts with a vowel letter becomes "an", and "an" before a consonant becomes "a".
 * Offsets and lengths count UTF-16 units, as Java strings do.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int is_letter(jchar c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'';
}

static int is_vowel(jchar c) {
    return c != 0 && strchr("aeiouAEIOU", (int) c) != NULL;
}

JNIEXPORT jstring JNICALL Java_com_raldarel_ime_text_HarperBridge_check(
        JNIEnv *env, jclass cls, jstring text, jlongArray outPtr) {
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    size_t cap = 256, len = 0;
    char *json = malloc(cap);
    json[len++] = '[';
    int i = 0;
    while (i < n) {
        if (!is_letter(s[i])) {
            i++;
            continue;
        }
        int start = i;
        while (i < n && is_letter(s[i])) i++;
        int wordLen = i - start;
        int next = i;
        while (next < n && s[next] == ' ') next++;
        if (next == i || next >= n || !is_letter(s[next])) continue;
        int isA = wordLen == 1 && (s[start] == 'a' || s[start] == 'A');
        int isAn = wordLen == 2 && (s[start] == 'a' || s[start] == 'A') &&
            (s[start + 1] == 'n' || s[start + 1] == 'N');
        int vowel = is_vowel(s[next]);
        if (!(isA && vowel) && !(isAn && !vowel)) continue;
        char replacement[3] = { (char) s[start], isA ? 'n' : '\0', '\0' };
        if (len + 160 > cap) {
            cap *= 2;
            json = realloc(json, cap);
        }
        len += snprintf(json + len, cap - len,
            "%s{\"offset\":%d,\"length\":%d,\"message\":\"Use \\\"%s\\\" before this word.\","
            "\"replacement\":\"%s\"}",
            len > 1 ? "," : "", start, wordLen, replacement, replacement);
    }
    json[len++] = ']';
    json[len] = '\0';
    (*env)->ReleaseStringChars(env, text, s);
    jlong ptr = (jlong) (intptr_t) json;
    (*env)->SetLongArrayRegion(env, outPtr, 0, 1, &ptr);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_raldarel_ime_text_HarperBridge_free(JNIEnv *env, jclass cls, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL Java_com_raldarel_ime_text_HarperBridge_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "harper-ffi stand-in 1.0");
}
