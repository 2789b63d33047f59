package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * UnityScreenCapture is view capture implementation for capturing Unity view contents.
 * <p>
 * Frames are read natively on a background thread that uses a GL context shared with the
 * context that is current when this object is created.
 *
 * @see ScreenCapture
 */
final class UnityScreenCapture extends ScreenCapture {
    static {
        System.loadLibrary("recording");
    }

    /**
     * Renderer strings are compared exactly with GL_RENDERER, so they must match it character for
     * character.
     */
    private static final Set<String> flushRequiredGpus = new HashSet<>(Arrays.asList(
        "Adreno (TM) 530"
    ));

    native int[] native_getSize();

    /**
     * Receives the previous pixel buffer so it can reuse it instead of allocating a new one for
     * each frame.
     */
    native byte[] native_readFrame(byte[] reusableFrame);

    private final HandlerThread renderThread = new HandlerThread("UnityScreenCapture");
    private final Handler renderHandler;
    private CaptureFrame frame;
    private boolean needsFinish;

    public UnityScreenCapture() {
        // The thread has to be started before getLooper() can return its looper.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        // Use the EGL context current on the calling thread
        final EGLContext context = EGL14.eglGetCurrentContext();

        // Read the version from context
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        final int[] majorMinor = new int[1];

        // Fills majorMinor[0] with the client version of the current context, so the new context
        // uses the same GLES version.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, majorMinor, 0);

        // Construct a new context using a separate thread for OpenGL
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                // Initialize the default display
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] eglVersion = new int[2];
                // eglVersion[0] receives the EGL major version and eglVersion[1] the minor
                // version.
                EGL14.eglInitialize(display, eglVersion, 0, eglVersion, 1);

                // Key and value pairs, ended by EGL_NONE.
                int[] attribList = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                final int[] numConfigs = new int[1];

                EGL14.eglChooseConfig(display, attribList, 0, configs, 0, 1, numConfigs, 0);

                EGLConfig config = configs[0];

                // Create the pbuffer surface for off-screen rendering
                int[] surfaceAttributes = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttributes, 0);

                int[] contextAttrs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, majorMinor[0],
                        EGL14.EGL_NONE
                };
                // Create a GL ES context sharing the captured context
                EGLContext renderContext = EGL14.eglCreateContext(display, config, context, contextAttrs, 0);
                // The context stays current on renderThread, where every later native_readFrame
                // call runs.
                EGL14.eglMakeCurrent(display, surface, surface, renderContext);
            }
        });
    }

    /**
     * Check the GL renderer against the GPUs that need glFinish before reading a frame.
     *
     * @return True if glFinish is needed
     */
    private boolean isFlushRequired() {
        // Queries the context current on the calling thread, so this has to run where the captured
        // context is current.
        final String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

        return flushRequiredGpus.contains(renderer);
    }

    @Override
    public void capture(View view, @Nullable Rect cropRect, final FrameCallback callback) {
        // Must run first: on the first call it runs prepare(), which sets needsFinish and frame.
        super.capture(view, cropRect, callback);

        // Wait for pending GL commands to complete on GPUs that need it.
        if (needsFinish) {
            // Runs on the calling thread before the read is queued, so the GPU work is done when
            // the render thread reads.
            GLES20.glFinish();
        }

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();

                // The same frame object goes to every callback, and the next read overwrites its
                // pixels.
                frame.setPixels(native_readFrame(frame.getPixels()));
                callback.onFrame(frame);
                DebugLog.logTiming("unityCapture", start);
            }
        });
    }

    @Override
    protected void prepare(View view) {
        int[] size = native_getSize();

        needsFinish = isFlushRequired();

        // native_getSize() returns width at index 0 and height at index 1.
        frame = new CaptureFrame(size[0], size[1]);
        setSize(size[0], size[1]);
    }
}
