// Stand-in for Minecraft 1.20.4's ChatHud (intermediary class_338), not the real game: prints each message on standard output.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public void method_1812(class_2561 message) {
        // Keeps every message, while the game's chat drops the oldest past 100.
        messages.add(message.toString());
        System.out.println("[CHAT] " + message);
    }
}
