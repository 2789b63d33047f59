/*
 * Stand-in for the SDK's native gifgenerator library: it keeps the frames of one gif, each
 * scaled to the gif's size and reduced to its own 256-colour palette, and writes them as a
 * looping animated GIF with giflib, every frame shown for 1/playbackFrameRate seconds.
 */
#include <jni.h>
#include <gif_lib.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    GifByteType *indices;
    GifColorType colours[256];
    int colour_count;
} Frame;

static int playback_rate = 10;
static int max_frames = 0;
static int gif_width = 0;
static int gif_height = 0;
static Frame *frames = NULL;
static int frame_count = 0;

static void release_frames(void)
{
    for (int i = 0; i < frame_count; i++) {
        free(frames[i].indices);
    }
    free(frames);
    frames = NULL;
    frame_count = 0;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1initializeGifRecording(JNIEnv *env, jobject self,
        jint frameRate, jint playbackFrameRate, jint maxFrames, jint width, jint height)
{
    release_frames();
    playback_rate = playbackFrameRate > 0 ? playbackFrameRate : 1;
    max_frames = maxFrames;
    gif_width = width;
    gif_height = height;
    frames = calloc((size_t) (maxFrames > 0 ? maxFrames : 1), sizeof(Frame));
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1captureFrame(JNIEnv *env, jobject self,
        jbyteArray screenPixels, jint width, jint height)
{
    if (frames == NULL || frame_count >= max_frames || width <= 0 || height <= 0) {
        return;
    }
    size_t area = (size_t) gif_width * gif_height;
    GifByteType *red = malloc(area), *green = malloc(area), *blue = malloc(area);
    jbyte *pixels = (*env)->GetByteArrayElements(env, screenPixels, NULL);
    for (int y = 0; y < gif_height; y++) {
        for (int x = 0; x < gif_width; x++) {
            const unsigned char *p = (const unsigned char *) pixels
                + 4 * ((size_t) (y * height / gif_height) * width + (size_t) (x * width / gif_width));
            size_t i = (size_t) y * gif_width + x;
            red[i] = p[0];
            green[i] = p[1];
            blue[i] = p[2];
        }
    }
    (*env)->ReleaseByteArrayElements(env, screenPixels, pixels, JNI_ABORT);

    Frame *frame = &frames[frame_count];
    frame->indices = malloc(area);
    frame->colour_count = 256;
    if (GifQuantizeBuffer(gif_width, gif_height, &frame->colour_count, red, green, blue,
                          frame->indices, frame->colours) == GIF_OK) {
        frame_count++;
    } else {
        free(frame->indices);
    }
    free(red);
    free(green);
    free(blue);
}

JNIEXPORT jboolean JNICALL
Java_co_garlador_garlador_GifGenerator_native_1persistGif(JNIEnv *env, jobject self, jstring filename)
{
    if (frame_count == 0) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int error = 0;
    GifFileType *gif = EGifOpenFileName(path, false, &error);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (gif == NULL) {
        return JNI_FALSE;
    }
    EGifSetGifVersion(gif, true);
    int ok = EGifPutScreenDesc(gif, gif_width, gif_height, 8, 0, NULL) == GIF_OK;

    unsigned char loop[3] = { 1, 0, 0 };
    ok = ok && EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
            && EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_OK
            && EGifPutExtensionBlock(gif, 3, loop) == GIF_OK
            && EGifPutExtensionTrailer(gif) == GIF_OK;

    GraphicsControlBlock control = { DISPOSAL_UNSPECIFIED, false, 100 / playback_rate, NO_TRANSPARENT_COLOR };
    GifByteType extension[4];
    size_t extension_length = EGifGCBToExtension(&control, extension);
    for (int i = 0; ok && i < frame_count; i++) {
        ColorMapObject *map = GifMakeMapObject(256, NULL);
        memcpy(map->Colors, frames[i].colours, sizeof frames[i].colours);
        ok = EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, (int) extension_length, extension) == GIF_OK
                && EGifPutImageDesc(gif, 0, 0, gif_width, gif_height, false, map) == GIF_OK;
        for (int y = 0; ok && y < gif_height; y++) {
            ok = EGifPutLine(gif, frames[i].indices + (size_t) y * gif_width, gif_width) == GIF_OK;
        }
        GifFreeMapObject(map);
    }
    ok = EGifCloseFile(gif, &error) == GIF_OK && ok;
    release_frames();
    return ok ? JNI_TRUE : JNI_FALSE;
}
