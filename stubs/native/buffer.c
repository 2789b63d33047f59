/*
 * Stand-in for the SDK's native buffer library: native_push appends an entry to a buffer file,
 * as a 4-byte big-endian length followed by the entry's bytes.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_co_garlador_garlador_Buffer_native_1push(JNIEnv *env, jobject self, jbyteArray entry, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "ab");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (file == NULL) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, entry);
    unsigned char header[4] = {
        (unsigned char) (length >> 24), (unsigned char) (length >> 16),
        (unsigned char) (length >> 8), (unsigned char) length
    };
    jbyte *bytes = (*env)->GetByteArrayElements(env, entry, NULL);
    fwrite(header, 1, sizeof header, file);
    fwrite(bytes, 1, (size_t) length, file);
    (*env)->ReleaseByteArrayElements(env, entry, bytes, JNI_ABORT);
    fclose(file);
}
