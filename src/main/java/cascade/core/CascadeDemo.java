package cascade.core;

import javax.swing.JFrame;

/**
 * The start: shows the demo level in a window and profiles it, feeding drops as fast as frames
 * allow and blurring the water while a mouse button is held.
 */
public class CascadeDemo implements LevelProfiler {
    private JFrame frame;
    private ActiveLevel.LevelPane pane;

    public static void main(String[] args) {
        CascadeDemo demo = new CascadeDemo();
        demo.frame = new JFrame("Cascade");
        demo.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        demo.pane = new ActiveLevel.LevelPane();
        demo.frame.add(demo.pane);
        demo.frame.pack();
        demo.frame.setVisible(true);
        demo.pane.getActiveLevel().setProfiler(demo);
    }

    public void update(int dropCount, int lastFrameMs, int frameMs) {
        frame.setTitle("Cascade - " + dropCount + " drops, update " + lastFrameMs + " ms, paint " + frameMs + " ms");
    }

    public boolean addDrops() {
        return true;
    }

    public boolean specialEffects() {
        return pane.mouseDown;
    }
}
