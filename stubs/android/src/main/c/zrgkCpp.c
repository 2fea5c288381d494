/*
 * Stand-in for the ID-card SDK's native library libzrgkCpp.so (com.vallerex.jni.NativeUtils): the app
 * ID and key it holds, sign as a keyed hash (64-bit FNV-1a over app key, data and timestamp, as hex),
 * and the licence state. That state is the SDK's licence gate and stays in force: no key can be
 * checked here, so buildEncodeKey, isKey and isAvailable refuse.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static char appid[256], appkey[256], userkey[512];

static void keep(JNIEnv *env, jstring s, char *dst, size_t n) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static uint64_t fnv(uint64_t h, const char *s) {
    for (; *s; s++) h = (h ^ (unsigned char) *s) * 0x100000001b3ULL;
    return h;
}

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_init(JNIEnv *env, jclass c, jobject ctx) {}

JNIEXPORT jint JNICALL Java_com_vallerex_jni_NativeUtils_loadDexFile(JNIEnv *env, jclass c, jbyteArray d, jlong n) { return -1; }

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_doencryptSelf(JNIEnv *env, jclass c, jboolean dp, jbyteArray d) { return NULL; }

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_doencryptLocal(JNIEnv *env, jclass c, jboolean dp, jbyteArray d) { return NULL; }

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_doencrypt(JNIEnv *env, jclass c, jboolean dp, jbyteArray d, jbyteArray ch, jbyteArray e) { return NULL; }

JNIEXPORT jboolean JNICALL Java_com_vallerex_jni_NativeUtils_buildEncodeKey(JNIEnv *env, jclass c, jstring key) { return JNI_FALSE; }

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_setKey(JNIEnv *env, jclass c, jstring rb, jstring policy) {}

JNIEXPORT jboolean JNICALL Java_com_vallerex_jni_NativeUtils_isKey(JNIEnv *env, jclass c) { return JNI_FALSE; }

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_setAppid(JNIEnv *env, jclass c, jstring s) { keep(env, s, appid, sizeof appid); }

JNIEXPORT jstring JNICALL Java_com_vallerex_jni_NativeUtils_getAppid(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, appid); }

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_setAppKey(JNIEnv *env, jclass c, jstring s) { keep(env, s, appkey, sizeof appkey); }

JNIEXPORT jstring JNICALL Java_com_vallerex_jni_NativeUtils_getAppKey(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, appkey); }

JNIEXPORT jstring JNICALL Java_com_vallerex_jni_NativeUtils_sign(JNIEnv *env, jclass c, jstring data, jstring timestamp) {
    char d[1024], t[64], out[17];
    keep(env, data, d, sizeof d);
    keep(env, timestamp, t, sizeof t);
    snprintf(out, sizeof out, "%016llx", (unsigned long long) fnv(fnv(fnv(0xcbf29ce484222325ULL, appkey), d), t));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_vallerex_jni_NativeUtils_buildUserKeyType(JNIEnv *env, jclass c, jstring type, jstring number) {
    keep(env, type, userkey, sizeof userkey);
}

JNIEXPORT jboolean JNICALL Java_com_vallerex_jni_NativeUtils_isAvailable(JNIEnv *env, jclass c, jstring type) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_vallerex_jni_NativeUtils_uploadCallBack(JNIEnv *env, jclass c, jstring a, jstring t, jstring m, jstring b) { return JNI_FALSE; }
