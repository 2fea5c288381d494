/*
 * Stand-in for the ID-card SDK's native library libwlt2bmps.so (com.vallerex.jni.NativeUtils): standard
 * TEA (32 rounds, ECB over 8-byte blocks, zero padding) with the stand-in's key, and wltToBmp, which
 * gives a blank 102x126 photo (raw 24-bit BGR) because the card photo format is proprietary.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const uint32_t TEA_KEY[4] = {0x43534854, 0x52454144, 0x43415244, 0x53444b31};

static uint32_t be32(const unsigned char *p) { return ((uint32_t)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }
static void put32(unsigned char *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

static void tea_block(unsigned char *b, int decrypt) {
    uint32_t v0 = be32(b), v1 = be32(b + 4), delta = 0x9E3779B9, sum = decrypt ? 0xC6EF3720 : 0;
    for (int i = 0; i < 32; i++) {
        if (decrypt) {
            v1 -= ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >> 5) + TEA_KEY[3]);
            v0 -= ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >> 5) + TEA_KEY[1]);
            sum -= delta;
        } else {
            sum += delta;
            v0 += ((v1 << 4) + TEA_KEY[0]) ^ (v1 + sum) ^ ((v1 >> 5) + TEA_KEY[1]);
            v1 += ((v0 << 4) + TEA_KEY[2]) ^ (v0 + sum) ^ ((v0 >> 5) + TEA_KEY[3]);
        }
    }
    put32(b, v0);
    put32(b + 4, v1);
}

static jbyteArray tea(JNIEnv *env, jbyteArray in, int decrypt) {
    if (in == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, in), m = (n + 7) / 8 * 8;
    unsigned char buf[m > 0 ? m : 1];
    memset(buf, 0, sizeof buf);
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) buf);
    for (jsize i = 0; i < m; i += 8) tea_block(buf + i, decrypt);
    jbyteArray out = (*env)->NewByteArray(env, m);
    (*env)->SetByteArrayRegion(env, out, 0, m, (jbyte *) buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_EncodeTea(JNIEnv *env, jclass c, jbyteArray in) { return tea(env, in, 0); }

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_jni_NativeUtils_DecodeTea(JNIEnv *env, jclass c, jbyteArray in) { return tea(env, in, 1); }

/* A white 102x126 photo as ImageUtil takes it: raw BGR, 3 bytes a pixel, no header; 1 when it fits in bmp, else 0. */
JNIEXPORT jint JNICALL Java_com_vallerex_jni_NativeUtils_wltToBmp(JNIEnv *env, jclass c, jbyteArray wlt, jbyteArray bmp) {
    const int row = 102 * 3, h = 126;
    if (bmp == NULL || (*env)->GetArrayLength(env, bmp) < row * h) return 0;
    unsigned char line[row];
    memset(line, 0xFF, row);
    for (int y = 0; y < h; y++) (*env)->SetByteArrayRegion(env, bmp, y * row, row, (jbyte *) line);
    return 1;
}
