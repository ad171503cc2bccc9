// Stand-in for Minecraft's Util (class_156): opening a URL prints it.
package net.minecraft;

public final class class_156 {
    private class_156() {}

    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    /** Util.OperatingSystem. */
    public static class class_158 {
        public void method_670(String uri) {
            System.out.println("Opening URL: " + uri);
        }
    }
}
