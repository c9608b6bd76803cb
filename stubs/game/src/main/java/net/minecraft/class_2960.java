// Stand-in for Minecraft 1.20.4's Identifier (intermediary class_2960), not the real game.
package net.minecraft;

/**
 * Characters are not checked here, while the game rejects an invalid namespace or path.
 */
public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
