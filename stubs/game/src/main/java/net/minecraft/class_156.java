// Stand-in for Minecraft 1.20.4's Util (intermediary class_156), not the real game.
package net.minecraft;

public final class class_156 {
    private class_156() {
    }

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }
}
