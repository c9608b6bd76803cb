// Stand-in for Minecraft 1.20.4's NativeImageBackedTexture (intermediary class_1043), not the real game: upload copies the image as the GPU would.
package net.minecraft;

public class class_1043 implements AutoCloseable {
    private final class_1011 image;
    volatile int[] uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        uploaded = image.pixels.clone();
    }

    @Override
    public void close() {
        image.close();
    }
}
