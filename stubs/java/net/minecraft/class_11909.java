// Stand-in for Minecraft's Click (class_11909): x, y and the mouse button.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 button) {
}
