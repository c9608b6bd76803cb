// Stand-in for Minecraft 1.20.4's KeyBinding (intermediary class_304), not the real game.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final int code;
    private int timesPressed;

    /**
     * The translation key and category are dropped here, while the game keeps both for its
     * controls options.
     */
    public class_304(String translationKey, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    /** A key typed: every binding of its GLFW key code counts one press. */
    static void onKeyPressed(int code) {
        for (class_304 binding : ALL) if (binding.code == code) binding.timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
