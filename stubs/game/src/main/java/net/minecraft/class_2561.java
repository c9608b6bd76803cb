// Stand-in for Minecraft 1.20.4's Text (intermediary class_2561), not the real game.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
