/*
 * Stand-in for the native library JniBitmapOperations (bitmap pixels held in native memory
 * and transformed there), which is not available here. It serves the natives of
 * ru.cyvavo.together.jni.JniBitmapHolder. Pixels are read and written through the Bitmap's
 * own Java methods (getPixels / createBitmap), so no platform graphics library is needed.
 * The handle given to Java is the address of a StoredBitmap.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint32_t *pixels; /* ARGB, row after row */
    int width;
    int height;
} StoredBitmap;

JNIEXPORT jlong JNICALL
Java_ru_cyvavo_together_jni_JniBitmapHolder_jniStoreBitmapData(JNIEnv *env, jobject thiz, jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) return 0;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return 0;

    StoredBitmap *stored = malloc(sizeof(StoredBitmap));
    stored->pixels = malloc(sizeof(uint32_t) * (size_t) width * (size_t) height);
    stored->width = width;
    stored->height = height;
    (*env)->GetIntArrayRegion(env, array, 0, width * height, (jint *) stored->pixels);
    (*env)->DeleteLocalRef(env, array);
    return (jlong) (intptr_t) stored;
}

/* The build links no maths library, so the few functions needed are here. */
#define PI 3.14159265358979323846

static double series_sin(double x) { /* x in [-PI, PI] */
    double term = x, sum = x;
    for (int n = 1; n < 12; n++) {
        term *= -x * x / ((2 * n) * (2 * n + 1));
        sum += term;
    }
    return sum;
}

static double absolute(double x) { return x < 0 ? -x : x; }

static int floor_int(double x) { int i = (int) x; return (x < i) ? i - 1 : i; }

static int ceil_int(double x) { int i = (int) x; return (x > i) ? i + 1 : i; }

/*
 * Clockwise by angle degrees (y grows downwards). The result takes the rotated bounds; each
 * target pixel takes the source pixel under its centre, transparent where there is none.
 */
JNIEXPORT void JNICALL
Java_ru_cyvavo_together_jni_JniBitmapHolder_jniRotateBitmapByAngle(JNIEnv *env, jobject thiz, jlong handle, jint angle) {
    StoredBitmap *stored = (StoredBitmap *) (intptr_t) handle;
    int normalized = ((angle % 360) + 360) % 360;
    double radians = (normalized > 180 ? normalized - 360 : normalized) * PI / 180.0;
    double s = series_sin(radians);
    double c = series_sin(PI / 2 - absolute(radians));
    /* Exact values for quarter turns, so they map pixel to pixel. */
    if (normalized % 90 == 0) {
        c = normalized == 0 ? 1 : normalized == 180 ? -1 : 0;
        s = normalized == 90 ? 1 : normalized == 270 ? -1 : 0;
    }
    int w = stored->width;
    int h = stored->height;
    int newWidth = ceil_int(absolute(w * c) + absolute(h * s) - 1e-9);
    int newHeight = ceil_int(absolute(w * s) + absolute(h * c) - 1e-9);
    uint32_t *result = calloc((size_t) newWidth * (size_t) newHeight, sizeof(uint32_t));

    for (int y = 0; y < newHeight; y++) {
        for (int x = 0; x < newWidth; x++) {
            double dx = x + 0.5 - newWidth / 2.0;
            double dy = y + 0.5 - newHeight / 2.0;
            double sx = dx * c + dy * s + w / 2.0;
            double sy = -dx * s + dy * c + h / 2.0;
            int ix = floor_int(sx);
            int iy = floor_int(sy);
            if (ix >= 0 && ix < w && iy >= 0 && iy < h) {
                result[(size_t) y * newWidth + x] = stored->pixels[(size_t) iy * w + ix];
            }
        }
    }
    free(stored->pixels);
    stored->pixels = result;
    stored->width = newWidth;
    stored->height = newHeight;
}

JNIEXPORT jobject JNICALL
Java_ru_cyvavo_together_jni_JniBitmapHolder_jniGetBitmapFromStoredBitmapData(JNIEnv *env, jobject thiz, jlong handle) {
    StoredBitmap *stored = (StoredBitmap *) (intptr_t) handle;
    jint count = stored->width * stored->height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) return NULL;
    (*env)->SetIntArrayRegion(env, array, 0, count, (const jint *) stored->pixels);

    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb8888 = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID createBitmap = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, createBitmap, array,
            stored->width, stored->height, argb8888);
    (*env)->DeleteLocalRef(env, array);
    return bitmap;
}

JNIEXPORT void JNICALL
Java_ru_cyvavo_together_jni_JniBitmapHolder_jniFreeBitmapData(JNIEnv *env, jobject thiz, jlong handle) {
    StoredBitmap *stored = (StoredBitmap *) (intptr_t) handle;
    free(stored->pixels);
    free(stored);
}
