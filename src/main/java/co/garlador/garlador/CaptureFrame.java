/*
 * Holds one frame's pixels as a flat RGBA byte array and converts to and from the packed ARGB ints
 * that Android bitmaps use.
 */
package co.garlador.garlador;

/**
 * One captured frame: width by height pixels, 4 bytes each, in RGBA order.
 */
class CaptureFrame {

    private final int width;
    private final int height;
    private byte[] pixels;

    CaptureFrame(int width, int height) {
        this.width = width;
        this.height = height;
        // Four bytes per pixel, so a 2 by 2 frame takes 16 bytes.
        this.pixels = new byte[width * height * 4];
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getPixels() {
        return pixels;
    }

    void setPixels(byte[] pixels) {
        this.pixels = pixels;
    }

    /**
     * @return the pixels as Android colors (ARGB)
     */
    int[] getColors() {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // The & 0xff keeps each signed byte from spreading its sign bit into the higher
            // fields.
            colors[i] = (pixels[i * 4 + 3] & 0xff) << 24 | (pixels[i * 4] & 0xff) << 16
                    | (pixels[i * 4 + 1] & 0xff) << 8 | (pixels[i * 4 + 2] & 0xff);
        }
        return colors;
    }

    void setColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            // This is the inverse of getColors. For example, 0x80FF0000 becomes the bytes FF, 00,
            // 00, 80, with the alpha taken by an unsigned shift.
            pixels[i * 4] = (byte) (colors[i] >> 16);
            pixels[i * 4 + 1] = (byte) (colors[i] >> 8);
            pixels[i * 4 + 2] = (byte) colors[i];
            pixels[i * 4 + 3] = (byte) (colors[i] >>> 24);
        }
    }
}
