// Stand-in for Minecraft 1.20.4's InGameHud (intermediary class_329), not the real game.
package net.minecraft;

public class class_329 {
    private final class_338 chatHud = new class_338();

    /**
     * An object entry without "adapter" fails here, while Fabric Loader falls back to its default
     * adapter.
     */
    public class_338 method_1743() {
        return chatHud;
    }
}
