/* Stand-in for the engine library "negatron": only the JNI functions of
 * com.fensaza.negatron.Companion. It runs no game. It keeps what the port tells
 * it and shows those values in the snapshot's caption; the map and icons are
 * small generated pictures. */
#include <jni.h>
#include <stdio.h>

#define MAP_GEN 1
#define MAP_W 64
#define MAP_H 48
#define ICON 16

static int enabled, bills = 1, energy = 1, hologram = 1;
static long polls;

JNIEXPORT jstring JNICALL Java_com_fensaza_negatron_Companion_snapshot(JNIEnv *env, jclass cls) {
    char json[512];
    polls++;
    snprintf(json, sizeof json,
             "{\"level\":\"Level5.gam\",\"mode\":5,\"energy\":75,\"energy_max\":100,"
             "\"score\":1200,\"time\":%ld,"
             "\"map\":{\"gen\":%d,\"w\":%d,\"h\":%d,\"s\":40},"
             "\"jimmy\":[32,24,0,-1],\"pts\":[[\"x\",56,8,\"Level6.gam\"]],"
             "\"caption\":\"PANEL %s  UI %s\\nENERGY METER %d  HOLOGRAM %d\"}",
             polls / 10, MAP_GEN, MAP_W, MAP_H, enabled ? "ON" : "OFF",
             bills ? "BILLS" : "VANILLA", energy, hologram);
    return (*env)->NewStringUTF(env, json);
}

/* A walled floor with a cross of corridors; outside it is transparent. */
JNIEXPORT jintArray JNICALL Java_com_fensaza_negatron_Companion_map(JNIEnv *env, jclass cls) {
    jint d[3 + MAP_W * MAP_H];
    d[0] = MAP_GEN;
    d[1] = MAP_W;
    d[2] = MAP_H;
    for (int y = 0; y < MAP_H; y++) {
        for (int x = 0; x < MAP_W; x++) {
            int wall = x == 4 || x == MAP_W - 5 || y == 4 || y == MAP_H - 5
                    || (x == MAP_W / 2 && y % 12 != 6) || (y == MAP_H / 2 && x % 16 != 8);
            int inside = x >= 4 && x <= MAP_W - 5 && y >= 4 && y <= MAP_H - 5;
            d[3 + y * MAP_W + x] = wall ? (jint) 0xFFFFFFFF : inside ? (jint) 0xFF606060 : 0;
        }
    }
    jintArray out = (*env)->NewIntArray(env, 3 + MAP_W * MAP_H);
    (*env)->SetIntArrayRegion(env, out, 0, 3 + MAP_W * MAP_H, d);
    return out;
}

/* A solid square whose colour follows the id. */
JNIEXPORT jintArray JNICALL Java_com_fensaza_negatron_Companion_icon(JNIEnv *env, jclass cls,
                                                                     jint id) {
    jint d[2 + ICON * ICON];
    unsigned colour = 0xFF000000u | ((unsigned) (id + 1) * 0x9E3779u & 0xFFFFFFu);
    d[0] = ICON;
    d[1] = ICON;
    for (int i = 0; i < ICON * ICON; i++) d[2 + i] = (jint) colour;
    jintArray out = (*env)->NewIntArray(env, 2 + ICON * ICON);
    (*env)->SetIntArrayRegion(env, out, 0, 2 + ICON * ICON, d);
    return out;
}

JNIEXPORT void JNICALL Java_com_fensaza_negatron_Companion_setEnabled(JNIEnv *env, jclass cls,
                                                                      jboolean on) {
    enabled = on;
}

JNIEXPORT void JNICALL Java_com_fensaza_negatron_Companion_setBillsUi(JNIEnv *env, jclass cls,
                                                                      jboolean on) {
    bills = on;
}

JNIEXPORT void JNICALL Java_com_fensaza_negatron_Companion_setEnergyMeter(JNIEnv *env, jclass cls,
                                                                          jint meter) {
    energy = meter;
}

JNIEXPORT void JNICALL Java_com_fensaza_negatron_Companion_setGadgetHologram(JNIEnv *env,
                                                                             jclass cls,
                                                                             jint holo) {
    hologram = holo;
}
