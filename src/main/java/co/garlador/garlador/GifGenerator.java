package co.garlador.garlador;

/**
 * Creates gifs through the native gifgenerator library.
 */

class GifGenerator {

    static {
        // Loaded when the class initializes, before any native method of this class can be called.
        System.loadLibrary("gifgenerator");
    }

    private GifEncoder encoder;

    public GifGenerator() {
        encoder = new GifEncoder();
    }

    /**
     * This will initialize the recording and set the quality and size of the gif
     * @param maxFrames Number of frames to capture
     * @param frameRate The number of captured frames per second
     * @param playbackFrameRate The frame rate for the playback of the gif
     * @param defaultWidth The desired gif width
     * @param defaultHeight The desired gif height
     */
    public void initializeRecording(int maxFrames, int frameRate, int playbackFrameRate, int defaultWidth, int defaultHeight) {
        // The native method takes both frame rates before maxFrames; this call reorders the
        // arguments to match, so keep them aligned if either signature changes.
        native_initializeGifRecording(frameRate, playbackFrameRate, maxFrames, defaultWidth, defaultHeight);
    }

    /**
     * Using this method, a single frame can be added to the recording, to form the final gif.
     * @param screenPixels An array of screen pixels from the last frame
     * @param width Width of the frame
     * @param height Height of the frame
     */
    public void captureFrame(byte[] screenPixels, int width, int height) {
        native_captureFrame(screenPixels, width, height);
    }

    /**
     * Persists the gif to disk
     * @param filename Filename of the gif
     * @return the result reported by the native library
     */
    public boolean persistGif(String filename) {
        // Failure is reported only through the returned flag; nothing is thrown here.
        return native_persistGif(filename);
    }

    private native void native_initializeGifRecording(int frameRate, int playbackFrameRate, int maxFrames, int defaultWidth, int defaultHeight);
    private native void native_captureFrame(byte[] screenPixels, int width, int height);
    private native boolean native_persistGif(String filename);
}
