// Stand-in for Minecraft 1.20.4's MinecraftClient (intermediary class_310) with Fabric Loader's start, not the real game:
// the window is a framebuffer in memory, keys come as lines of text.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    private static volatile class_310 instance;
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_1060 textureManager = new class_1060();
    public final class_329 field_1705 = new class_329();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int[] testPicture;

    public class_310(int width, int height) {
        window = new class_1041(width, height);
        framebuffer = new class_276(width, height);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /** As Fabric Loader does: calls the client entrypoints of every fabric.mod.json on the classpath. */
    public void loadMods() throws Exception {
        for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    boolean kotlin = entry.isJsonObject() && "kotlin".equals(entry.getAsJsonObject().get("adapter").getAsString());
                    Class<?> type = Class.forName(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                    // A Kotlin object is its INSTANCE; any other class is made anew
                    Object initializer = kotlin ? type.getField("INSTANCE").get(null) : type.getConstructor().newInstance();
                    ((ClientModInitializer) initializer).onInitializeClient();
                }
            }
        }
    }

    /** One line typed by the player: a key, "screenshot FILE" or "quit"; taken at the next tick. */
    public void type(String line) {
        typed.add(line.trim());
    }

    /** The game loop: frames as fast as a game without a frame cap draws them, a tick every 50 ms, until "quit". */
    public void run() throws Exception {
        long nextTick = System.nanoTime();
        for (int frame = 0; running; frame++) {
            drawTestPicture(frame);
            // tickDelta is always 0 here, while the game passes the fraction of a tick since the
            // last one.
            HudRenderCallback.EVENT.invoker().onHudRender(new class_332(framebuffer, textureManager), 0f);
            if (System.nanoTime() >= nextTick) {
                nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime() - 50_000_000L);
                tick();
            }
            Thread.sleep(2);
        }
    }

    private void tick() throws IOException {
        for (String line; (line = typed.poll()) != null; ) {
            if (line.equals("quit")) {
                running = false;
            } else if (line.startsWith("screenshot ")) {
                class_1011 image = class_318.method_1663(framebuffer);
                BufferedImage png = new BufferedImage(image.method_4307(), image.method_4323(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image.method_4323(); y++) {
                    for (int x = 0; x < image.method_4307(); x++) {
                        int abgr = image.method_4315(x, y);
                        png.setRGB(x, y, (abgr & 0xFF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
                    }
                }
                String file = line.substring("screenshot ".length());
                ImageIO.write(png, "png", new File(file));
                System.out.println("[SCREENSHOT] " + file);
            } else if (line.length() == 1) {
                // A letter's GLFW key code is its upper-case ASCII code
                class_304.onKeyPressed(Character.toUpperCase(line.charAt(0)));
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * The test picture: red, green, blue and white quarters under a grey band in which a white square moves.
     */
    private void drawTestPicture(int frame) {
        int width = framebuffer.width;
        int height = framebuffer.height;
        int band = height / 8;
        if (testPicture == null) {
            testPicture = new int[width * height];
            for (int y = band; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    testPicture[y * width + x] = y < height / 2 ? (x < width / 2 ? 0xFF0000FF : 0xFF00FF00)
                            : (x < width / 2 ? 0xFFFF0000 : 0xFFFFFFFF);
                }
            }
        }
        System.arraycopy(testPicture, 0, framebuffer.pixels, 0, testPicture.length);
        int square = (frame * 4) % Math.max(1, width - band);
        for (int y = 0; y < band; y++) {
            for (int x = 0; x < width; x++) {
                framebuffer.pixels[y * width + x] = x >= square && x < square + band ? 0xFFFFFFFF : 0xFF404040;
            }
        }
    }
}
