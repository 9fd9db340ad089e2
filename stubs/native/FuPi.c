/*
 * Stand-in for the app's native effect engine libFuPi (com.lemon.faceu.fupi), which is not served
 * anywhere. It draws nothing, loads no scene and posts no tips; it only counts its handles. CreateCVResult, createCornersDetector and nativeDetectCorners
 * make handles; RefObject's retain and release count references on them, a CV result holds its
 * corner info, and a handle whose count drops to zero is freed. A result lives until it is sent
 * and the next one is sent. Unknown handles are ignored.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define MAX_HANDLES 256

typedef struct {
    int refs;
    jlong corners;  /* for a CV result: the corner info it holds */
} Handle;

static Handle *handles[MAX_HANDLES];
static jlong lastSent;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Handle *find(jlong h) {
    return h > 0 && h < MAX_HANDLES ? handles[h] : NULL;
}

static jlong create(int refs) {
    pthread_mutex_lock(&lock);
    for (jlong h = 1; h < MAX_HANDLES; h++) {
        if (handles[h] == NULL) {
            handles[h] = calloc(1, sizeof(Handle));
            handles[h]->refs = refs;
            pthread_mutex_unlock(&lock);
            return h;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static void release(jlong h) {
    Handle *o = find(h);
    if (o != NULL && --o->refs <= 0) {
        handles[h] = NULL;
        release(o->corners);
        free(o);
    }
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_RefObject_retain(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Handle *o = find(h);
    if (o != NULL) {
        o->refs++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_RefObject_release(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    release(h);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_lemon_faceu_fupi_CornersDetector_createCornersDetector(JNIEnv *env, jclass c) {
    return create(0);
}

JNIEXPORT jlong JNICALL Java_com_lemon_faceu_fupi_CornersDetector_nativeDetectCorners(JNIEnv *env, jclass c,
        jlong h, jbyteArray data, jint width, jint height) {
    return find(h) != NULL ? create(0) : 0;
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_CornerInfo_nativeCenterCut(JNIEnv *env, jclass c, jlong h,
        jint x, jint y, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_InitPi(JNIEnv *env, jclass c, jobject assets,
        jboolean isAppContext, jint sdk, jstring licenseDir) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_OnPause(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_OnResume(JNIEnv *env, jclass c, jclass clazz) {
}

JNIEXPORT jint JNICALL Java_com_lemon_faceu_fupi_FuPi_GetPiVersion(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_lemon_faceu_fupi_FuPi_GetPiVersionString(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_NativeSetCornerInfo(JNIEnv *env, jclass c, jlong h,
        jlong corners) {
    pthread_mutex_lock(&lock);
    Handle *o = find(h);
    if (o != NULL && o->corners != corners) {
        release(o->corners);
        o->corners = find(corners) != NULL ? corners : 0;
        if (o->corners != 0) {
            find(corners)->refs++;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SurfaceChanged(JNIEnv *env, jclass c, jint w, jint h) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_AddFaceExtraInfo(JNIEnv *env, jclass c, jlong h, jint face,
        jfloatArray a, jint na, jfloatArray b, jint nb, jfloatArray d, jint nd, jfloatArray e, jint ne,
        jfloatArray f, jint nf) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_AddFaceInfo(JNIEnv *env, jclass c, jlong h, jint id,
        jfloatArray points, jint count, jfloat a, jfloat b, jfloat d, jfloat e, jfloat f, jfloat g, jfloat i,
        jfloat j, jint action) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_AddHandInfo(JNIEnv *env, jclass c, jlong h, jfloat l,
        jfloat t, jfloat r, jfloat b, jint type) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_LoadScene(JNIEnv *env, jclass c, jobject context,
        jstring name, jstring path) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_LoadCompatibleScene(JNIEnv *env, jclass c, jstring name,
        jstring prefix, jstring suffix, jstring model) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SetHairMask(JNIEnv *env, jclass c, jlong h, jobject mask,
        jint w, jint ht) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SetBackgroundMask(JNIEnv *env, jclass c, jlong h, jint tex) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_UnloadScene(JNIEnv *env, jclass c, jstring name) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_UnloadCompatibleScene(JNIEnv *env, jclass c, jstring name) {
}

JNIEXPORT jlong JNICALL Java_com_lemon_faceu_fupi_FuPi_CreateCVResult(JNIEnv *env, jclass c, jint type, jint flag) {
    return create(1);
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SetCVBitmap(JNIEnv *env, jclass c, jobject buffer, jint w,
        jint h) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_DrawFrame(JNIEnv *env, jclass c, jint fb, jint tex, jint w,
        jint h, jboolean mask) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SendCVEvent(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    if (find(h) != NULL && h != lastSent) {
        release(lastSent);
        lastSent = h;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SetAudioEnabled(JNIEnv *env, jclass c, jboolean enable) {
}

JNIEXPORT void JNICALL Java_com_lemon_faceu_fupi_FuPi_SetFilterEnabled(JNIEnv *env, jclass c, jboolean enable) {
}
