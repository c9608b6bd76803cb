// Stand-in for Minecraft 1.20.4's client main with Fabric Loader, not the real game:
// opens a window of the given size (default 854 x 480), loads the mods and reads the player's keys from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import net.minecraft.class_310;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // The size comes as two bare numbers, unlike the game's --width and --height options.
        class_310 client = new class_310(args.length > 1 ? Integer.parseInt(args[0]) : 854,
                args.length > 1 ? Integer.parseInt(args[1]) : 480);
        client.loadMods();
        Thread keyboard = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) client.type(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.type("quit");
        }, "keyboard");
        keyboard.setDaemon(true);
        keyboard.start();
        client.run();
        System.exit(0);
    }
}
