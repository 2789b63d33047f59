/*
 * Stand-in for the SDK's native recording library. native_initializeScreenCapture records the
 * capture size. Reading the game's GL frame is the renderer's part, which is not rebuilt here:
 * native_getSize and native_readFrame give a plain stand-in of that renderer's frame, of the
 * capture size (256 by 256 until one is set), filled with one solid colour that changes with
 * every frame read.
 */
#include <jni.h>
#include <string.h>

static jint width = 256;
static jint height = 256;
static unsigned int frames_read = 0;

JNIEXPORT void JNICALL
Java_co_garlador_garlador_ScreenCapture_native_1initializeScreenCapture(JNIEnv *env, jobject self, jint w, jint h)
{
    width = w;
    height = h;
}

JNIEXPORT jintArray JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1getSize(JNIEnv *env, jobject self)
{
    jint size[2] = { width, height };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1readFrame(JNIEnv *env, jobject self, jbyteArray reusable)
{
    jsize length = width * height * 4;
    jbyteArray frame = reusable;
    if (frame == NULL || (*env)->GetArrayLength(env, frame) != length) {
        frame = (*env)->NewByteArray(env, length);
    }
    unsigned int n = frames_read++;
    jbyte colour[4] = { (jbyte) (n * 40), (jbyte) (255 - n * 40), (jbyte) (n * 90), (jbyte) 255 };
    jbyte *pixels = (*env)->GetByteArrayElements(env, frame, NULL);
    for (jsize i = 0; i < length; i += 4) {
        memcpy(pixels + i, colour, 4);
    }
    (*env)->ReleaseByteArrayElements(env, frame, pixels, 0);
    return frame;
}
