// Stand-in for Minecraft 1.20.4's MutableText (intermediary class_5250), not the real game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String string;
    private final List<class_124> formattings = new ArrayList<>();

    class_5250(String string) {
        this.string = string;
    }

    public class_5250 method_27695(class_124... formattings) {
        this.formattings.addAll(Arrays.asList(formattings));
        return this;
    }

    /** The text with its formatting names in front, as the chat prints it. */
    @Override
    public String toString() {
        return formattings.isEmpty() ? string : formattings + " " + string;
    }
}
