// Stand-in for the Minecraft client's start: a Swing window that shows the game at twice its
// scaled size, ticks it 20 times a second and hands it the pointer, keys and dropped files.
package standin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class Main {
    private static final int SCALE = 2;

    private Main() {}

    public static void main(String[] args) throws Exception {
        File gameDir = new File(args.length > 0 ? args[0] : "run").getAbsoluteFile();
        new File(gameDir, "mods").mkdirs();
        SwingUtilities.invokeAndWait(() -> {
            try {
                open(Loader.start(gameDir));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void open(class_310 client) {
        int[] mouse = new int[2];
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.scale(SCALE, SCALE);
                client.render(new class_332(g2), mouse[0], mouse[1]);
                g2.dispose();
            }
        };
        panel.setPreferredSize(new Dimension(client.method_22683().method_4486() * SCALE, client.method_22683().method_4502() * SCALE));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);

        MouseAdapter mouseHandler = new MouseAdapter() {
            private int button(MouseEvent e) { return e.getButton() == MouseEvent.BUTTON3 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : 0; }
            @Override public void mouseMoved(MouseEvent e) { mouse[0] = e.getX() / SCALE; mouse[1] = e.getY() / SCALE; }
            @Override public void mousePressed(MouseEvent e) {
                panel.requestFocusInWindow();
                client.mousePressed(e.getX() / (double) SCALE, e.getY() / (double) SCALE, button(e), e.getClickCount() == 2);
            }
            @Override public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
                client.mouseDragged(e.getX() / (double) SCALE, e.getY() / (double) SCALE, 0);
            }
            @Override public void mouseReleased(MouseEvent e) { client.mouseReleased(e.getX() / (double) SCALE, e.getY() / (double) SCALE, button(e)); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                client.mouseScrolled(e.getX() / (double) SCALE, e.getY() / (double) SCALE, -e.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouseHandler);
        panel.addMouseMotionListener(mouseHandler);
        panel.addMouseWheelListener(mouseHandler);

        panel.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int mods = (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
                client.keyPressed(glfwKey(e.getKeyCode()), mods);
            }
            @Override public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c >= 32 && c != 127 && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) client.charTyped(c, 0);
            }
        });

        new DropTarget(panel, new DropTargetAdapter() {
            @Override public void drop(DropTargetDropEvent e) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    List<Path> paths = new ArrayList<>();
                    for (Object f : (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) paths.add(((File) f).toPath());
                    client.filesDropped(paths);
                    e.dropComplete(true);
                } catch (Exception ex) {
                    e.dropComplete(false);
                }
            }
        });

        JFrame frame = new JFrame("Minecraft 1.21.10 (stand-in)");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);

        Runnable quit = () -> {
            client.stop();
            frame.dispose();
            System.exit(0);
        };
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { quit.run(); }
        });
        new Timer(50, e -> {
            client.tick();
            if (client.isRunning()) panel.repaint();
            else quit.run();
        }).start();
        frame.setVisible(true);
        panel.requestFocusInWindow();
    }

    /** Swing's key codes are GLFW's for letters, digits and punctuation; these differ. */
    private static int glfwKey(int vk) {
        switch (vk) {
            case KeyEvent.VK_ESCAPE: return 256;
            case KeyEvent.VK_ENTER: return 257;
            case KeyEvent.VK_TAB: return 258;
            case KeyEvent.VK_BACK_SPACE: return 259;
            default: return vk;
        }
    }
}
