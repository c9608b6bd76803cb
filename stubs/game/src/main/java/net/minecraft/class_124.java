// Stand-in for Minecraft 1.20.4's Formatting (intermediary class_124), not the real game.
package net.minecraft;

public enum class_124 {
    field_1061("RED"),
    field_1067("BOLD");

    private final String name;

    class_124(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
