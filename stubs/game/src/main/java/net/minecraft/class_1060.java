// Stand-in for Minecraft 1.20.4's TextureManager (intermediary class_1060), not the real game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();
    /**
     * Shared by all prefixes, unlike Minecraft, which numbers each prefix separately.
     */
    private int dynamicTextures;

    public class_2960 method_4617(String prefix, class_1043 texture) {
        class_2960 id = new class_2960("minecraft", "dynamic/" + prefix + "_" + ++dynamicTextures);
        textures.put(id, texture);
        return id;
    }

    class_1043 get(class_2960 id) {
        return textures.get(id);
    }
}
