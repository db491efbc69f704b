/*
 * Stored settings of native-lib: the account ("UPZ", one field a line: user name, password,
 * location, latency adjust, roaming algo, WiFi priority, mobile priority, WiFi rate, mobile rate)
 * and the byte history ("BytesHistory": bytes used, next renewal date, balance, stop time).
 */
#include <stdio.h>
#include <string.h>
#include <time.h>

#include "native-lib.h"

#define UPZ_FILE "UPZ"
#define HISTORY_FILE "BytesHistory"

static void file_path(const char *dir, const char *name, char *out, size_t len) {
    snprintf(out, len, "%s/%s", dir, name);
}

/* Reads count lines into fields; gives 0 when the file is missing. */
int read_fields(const char *dir, const char *name, char fields[][FIELD_LEN], int count) {
    char path[PATH_LEN + 64];
    file_path(dir, name, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    for (int i = 0; i < count; i++) {
        fields[i][0] = 0;
        if (fgets(fields[i], FIELD_LEN, f)) fields[i][strcspn(fields[i], "\r\n")] = 0;
    }
    fclose(f);
    return 1;
}

int write_fields(const char *dir, const char *name, char fields[][FIELD_LEN], int count) {
    char path[PATH_LEN + 64];
    file_path(dir, name, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    for (int i = 0; i < count; i++) fprintf(f, "%s\n", fields[i]);
    fclose(f);
    return 1;
}

void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

jstring new_string(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* Gives status ("True"/"False") followed by the fields, "" throughout after "False". */
static jobjectArray status_array(JNIEnv *env, int found, char fields[][FIELD_LEN], int count) {
    jobjectArray out = (*env)->NewObjectArray(env, count + 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, out, 0, new_string(env, found ? "True" : "False"));
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, out, i + 1, new_string(env, found ? fields[i] : ""));
    return out;
}

JNIEXPORT jobjectArray JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_CheckUPZ(JNIEnv *env, jclass cls, jstring dir) {
    char d[PATH_LEN], upz[UPZ_FIELDS][FIELD_LEN];
    copy_jstring(env, dir, d, sizeof d);
    int found = read_fields(d, UPZ_FILE, upz, UPZ_FIELDS) && upz[0][0];
    return status_array(env, found, upz, UPZ_FIELDS);
}

/* Rewrites the given fields (index, value) of the stored account and keeps the rest. */
static jstring modify_upz(JNIEnv *env, jstring dir, jstring *values, const int *index, int count) {
    char d[PATH_LEN], upz[UPZ_FIELDS][FIELD_LEN];
    copy_jstring(env, dir, d, sizeof d);
    if (!read_fields(d, UPZ_FILE, upz, UPZ_FIELDS) || !upz[0][0]) return new_string(env, "FAIL");
    for (int i = 0; i < count; i++) copy_jstring(env, values[i], upz[index[i]], FIELD_LEN);
    return new_string(env, write_fields(d, UPZ_FILE, upz, UPZ_FIELDS) ? "SUCCESS" : "FAIL");
}

JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ModifyUPZ(JNIEnv *env, jclass cls, jstring dir, jstring user,
        jstring pw, jstring location, jstring latency, jstring version) {
    jstring values[] = {user, pw, location, latency};
    const int index[] = {0, 1, 2, 3};
    return modify_upz(env, dir, values, index, 4);
}

JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ModifyUPZB4Start(JNIEnv *env, jclass cls, jstring dir, jstring user,
        jstring pw, jstring location, jstring latency, jstring version, jstring algo, jstring wifi_priority,
        jstring mobile_priority, jstring wifi_rate, jstring mobile_rate) {
    jstring values[] = {user, pw, location, latency, algo, wifi_priority, mobile_priority, wifi_rate, mobile_rate};
    const int index[] = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    return modify_upz(env, dir, values, index, 9);
}

JNIEXPORT jobjectArray JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_CheckBytesHistory(JNIEnv *env, jclass cls, jstring dir) {
    char d[PATH_LEN], history[HISTORY_FIELDS][FIELD_LEN];
    copy_jstring(env, dir, d, sizeof d);
    int found = read_fields(d, HISTORY_FILE, history, HISTORY_FIELDS) && history[0][0];
    return status_array(env, found, history, HISTORY_FIELDS - 1);
}

/* Stores the session's byte figures, this session's bytes counted in, and the stop time. */
JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_WriteBytesHistory(JNIEnv *env, jclass cls, jstring dir) {
    char d[PATH_LEN], history[HISTORY_FIELDS][FIELD_LEN];
    long long used, balance, session_bytes;
    copy_jstring(env, dir, d, sizeof d);
    if (!read_fields(d, HISTORY_FILE, history, HISTORY_FIELDS)) memset(history, 0, sizeof history);
    if (session_bytes_known(history[0], history[1], history[2], &session_bytes)) {
        sscanf(history[0], "%lld", &used);
        sscanf(history[2], "%lld", &balance);
        snprintf(history[0], FIELD_LEN, "%lld", used + session_bytes);
        snprintf(history[2], FIELD_LEN, "%lld", balance - session_bytes);
    }
    snprintf(history[3], FIELD_LEN, "%lld", (long long) time(NULL));
    return new_string(env, write_fields(d, HISTORY_FILE, history, HISTORY_FIELDS) ? "SUCCESS" : "FAIL");
}

/* Whole seconds since the stored stop time; 15 when none is stored. */
JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_CheckLastStopTime(JNIEnv *env, jclass cls, jstring dir) {
    char d[PATH_LEN], history[HISTORY_FIELDS][FIELD_LEN];
    long long stop;
    copy_jstring(env, dir, d, sizeof d);
    if (!read_fields(d, HISTORY_FILE, history, HISTORY_FIELDS) || sscanf(history[3], "%lld", &stop) != 1)
        return 15;
    long long elapsed = (long long) time(NULL) - stop;
    return elapsed > 1000000 ? 1000000 : (jint) elapsed;
}
