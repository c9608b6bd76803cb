// Stand-in for Minecraft 1.20.4's NativeImage (intermediary class_1011), not the real game: colours are ABGR ints.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /**
     * Frees nothing here, while the game's close frees the image's native memory.
     */
    @Override
    public void close() {
    }
}
