// Stand-in for Minecraft 1.20.4's Framebuffer (intermediary class_276), not the real game: pixels kept in memory as ABGR ints, top row first.
package net.minecraft;

public class class_276 {
    public final int width;
    public final int height;
    public final int[] pixels;

    public class_276(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }
}
