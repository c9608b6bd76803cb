// Stand-in for Minecraft 1.20.4's Window (intermediary class_1041), not the real game: no real window is opened.
package net.minecraft;

public class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;

    public class_1041(int framebufferWidth, int framebufferHeight) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }
}
