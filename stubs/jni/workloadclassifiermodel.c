/*
 * Stand-in for the native model library qti_workloadclassifiermodel, whose trained model can't be
 * had. It keeps the JNI surface of WLCInterpreterWrapper: real model and interpreter handles, a
 * classification computed from the 22 scaled features, and pinning the caller to CPU 0.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sched.h>
#include <stdint.h>
#include <stdlib.h>

#define NUM_FEATURES 22
#define FEAT_LIB_FLAG_SUM 13
#define FEAT_GMS_GAME 17
#define FEAT_GAME_CATEGORY 20

enum { WORKLOAD_APP = 1, WORKLOAD_GAME = 2 };

struct model {
    int num_features;
};

struct interpreter {
    struct model *model;
};

#define JNI_FN(name) Java_com_qualcomm_qti_workloadclassifier_WLCInterpreterWrapper_##name

JNIEXPORT jlong JNICALL JNI_FN(nativeCreateModel)(JNIEnv *env, jclass clazz)
{
    struct model *m = malloc(sizeof(*m));
    if (m != NULL)
        m->num_features = NUM_FEATURES;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jlong JNICALL JNI_FN(nativeCreateInterpreter)(JNIEnv *env, jclass clazz, jlong modelHandle)
{
    struct interpreter *in;

    if (modelHandle == 0)
        return 0;
    in = malloc(sizeof(*in));
    if (in != NULL)
        in->model = (struct model *)(intptr_t)modelHandle;
    return (jlong)(intptr_t)in;
}

JNIEXPORT void JNICALL JNI_FN(nativeDeleteInterpreter)(JNIEnv *env, jclass clazz,
        jlong modelHandle, jlong interpreterHandle)
{
    free((struct interpreter *)(intptr_t)interpreterHandle);
    free((struct model *)(intptr_t)modelHandle);
}

/* GAME when a game signal is set: engine/library flags, the game category or the GMS-games bit. */
JNIEXPORT jint JNICALL JNI_FN(nativeClassifyWorkload)(JNIEnv *env, jclass clazz,
        jlong interpreterHandle, jfloatArray modelInput)
{
    struct interpreter *in = (struct interpreter *)(intptr_t)interpreterHandle;
    jfloat feats[NUM_FEATURES];

    if (in == NULL || modelInput == NULL ||
            (*env)->GetArrayLength(env, modelInput) < in->model->num_features)
        return -1;
    (*env)->GetFloatArrayRegion(env, modelInput, 0, NUM_FEATURES, feats);
    if (feats[FEAT_LIB_FLAG_SUM] > 0 || feats[FEAT_GAME_CATEGORY] > 0 || feats[FEAT_GMS_GAME] > 0)
        return WORKLOAD_GAME;
    return WORKLOAD_APP;
}

JNIEXPORT jint JNICALL JNI_FN(nativeSetAffinity)(JNIEnv *env, jclass clazz)
{
    cpu_set_t set;

    CPU_ZERO(&set);
    CPU_SET(0, &set);
    return sched_setaffinity(0, sizeof(set), &set);
}
