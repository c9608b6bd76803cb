// Stand-in for Minecraft 1.20.4's DrawContext (intermediary class_332), not the real game: draws into the stand-in's framebuffer.
package net.minecraft;

public class class_332 {
    /** The GUI scale: one scaled unit is this many framebuffer pixels. */
    private static final int SCALE = 2;
    private final class_276 framebuffer;
    private final class_1060 textureManager;

    class_332(class_276 framebuffer, class_1060 textureManager) {
        this.framebuffer = framebuffer;
        this.textureManager = textureManager;
    }

    /**
     * Always half the framebuffer here, while the game's scaled width follows the GUI scale option
     * and window size.
     */
    public int method_51421() {
        return framebuffer.width / SCALE;
    }

    public int method_51443() {
        return framebuffer.height / SCALE;
    }

    /** Draws the texture's region (u, v, width, height), out of textureWidth x textureHeight, scaled into the rectangle at x, y. */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        class_1043 backed = textureManager.get(texture);
        int[] image = backed.uploaded;
        int imageWidth = backed.method_4525().method_4307();
        int imageHeight = backed.method_4525().method_4323();
        int left = Math.max(0, x * SCALE);
        int right = Math.min(framebuffer.width, (x + width) * SCALE);
        int[] column = new int[Math.max(0, right - left)];
        for (int px = left; px < right; px++) {
            column[px - left] = Math.min(imageWidth - 1, (int) ((u + (px / (float) SCALE - x)) / textureWidth * imageWidth));
        }
        for (int py = Math.max(0, y * SCALE); py < Math.min(framebuffer.height, (y + height) * SCALE); py++) {
            int ty = Math.min(imageHeight - 1, (int) ((v + (py / (float) SCALE - y)) / textureHeight * imageHeight));
            for (int px = left; px < right; px++) {
                framebuffer.pixels[py * framebuffer.width + px] = image[ty * imageWidth + column[px - left]];
            }
        }
    }
}
