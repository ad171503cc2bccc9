// Stand-in for Minecraft's KeyInput (class_11908): key, scancode, modifiers.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int modifiers) {
    /** Enter or keypad Enter (GLFW codes 257, 335). */
    public boolean method_74230() { return comp_4795 == 257 || comp_4795 == 335; }
}
