// Stand-in for com.mojang.blaze3d.platform.NativeImage: an image whose pixels (ABGR ints) live in an int[].
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA: stores the packed ABGR value at x, y. */
    public void m_84988_(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    /** fillRect: paints the w x h rectangle at x, y with one colour. */
    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                m_84988_(px, py, abgr);
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds ("
                    + width + ", " + height + ")");
        }
        return y * width + x;
    }
}
