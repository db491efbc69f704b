/*
 * native-lib: the stored settings (account, byte history, last stop) and the two-link VPN
 * session that MainActivity calls through JNI. Files live in the data directory that the Java
 * side passes; the zone's server is found through the DOUBLINKS_SERVER setting (host:port).
 */
#ifndef DOUBLINKS_NATIVE_LIB_H
#define DOUBLINKS_NATIVE_LIB_H

#include <jni.h>

#define UPZ_FIELDS 9          /* user, password, location, latency, algo, priorities, rates */
#define HISTORY_FIELDS 4      /* bytes used, next renewal date, balance, stop time */
#define FIELD_LEN 128
#define PATH_LEN 1024

/* store.c */
int read_fields(const char *dir, const char *name, char fields[][FIELD_LEN], int count);
int write_fields(const char *dir, const char *name, char fields[][FIELD_LEN], int count);
void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size);
jstring new_string(JNIEnv *env, const char *s);

/* session.c: what the byte history needs of the running session */
int session_bytes_known(char *used, char *renew, char *balance, long long *session_bytes);

#endif
