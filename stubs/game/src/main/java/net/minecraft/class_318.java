// Stand-in for Minecraft 1.20.4's ScreenshotRecorder (intermediary class_318), not the real game.
package net.minecraft;

public final class class_318 {
    private class_318() {
    }

    /** The framebuffer's picture, upright. */
    public static class_1011 method_1663(class_276 framebuffer) {
        // A plain copy of top-row-first pixels, while the game reads the GPU texture and flips it.
        class_1011 image = new class_1011(framebuffer.width, framebuffer.height, false);
        System.arraycopy(framebuffer.pixels, 0, image.pixels, 0, image.pixels.length);
        return image;
    }
}
