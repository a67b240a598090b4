/*
 * Runs and draws one level of falling water. The class is a TimerTask whose run advances the
 * Cascade simulation and the duck every 20 ms on a java.util.Timer thread. Separately, paint is
 * called from Swing painting: it pulls the latest water image and viewport offset from the Cascade
 * and composes background, water, duck and a HUD. The viewport position flows one way:
 * setViewPortLocation only records it, and paint hands it to the Cascade after drawing so a later
 * update uses it. The static volatile lastMs carries the duration of the last update from the
 * timer thread to paint and to the drop-adding logic.
 */
package cascade.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ActiveLevel extends TimerTask {
    /**
     * Static, so once any constructor sees a Mac os.name, every instance draws straight into the
     * caller's graphics instead of the offscreen image.
     */
    private static boolean offScreenBuffer = true;

    public void setProfiler(LevelProfiler profiler) {
        this.profiler = profiler;
    }

    public LevelProfiler getProfiler() {
        return profiler;
    }

    /**
     * Fixed 600x400 panel that loads a level from three bundled images, repaints every 20 ms on
     * the Swing timer and runs ActiveLevel.run on its own java.util.Timer; mouse y picks the
     * vertical scroll.
     */
    public static class LevelPane extends JPanel implements ActionListener, MouseMotionListener, MouseListener {
        Level level;
        ActiveLevel activeLevel;
        Rectangle viewPort = new Rectangle();
        /**
         * x and dx give a horizontal position that bounces between the level edges; the vertical
         * viewport position comes from ay, set by the mouse.
         */
        double x = 0, y = 0, dx = 0, dy = 0;
        double ay = 0;
        boolean mouseDown = false;
        Timer updateTimer;

        public LevelPane() {
            level = new Level(
                    ActiveLevel.class.getResource("/cascade/images/big_demo_bg.png"),
                    ActiveLevel.class.getResource("/cascade/images/big_demo_mask.png"),
                    ActiveLevel.class.getResource("/cascade/images/big_demo_self_level.png")
            );
            activeLevel = new ActiveLevel(
                    level, // level
                    600, // viewport width
                    400 // viewport height
            );
            this.setPreferredSize(new Dimension(600, 400));
            this.setMaximumSize(getPreferredSize());
            this.setMinimumSize(getPreferredSize());
            javax.swing.Timer timer = new javax.swing.Timer(20, this); // aim for 50fps
            // Coalescing merges queued ticks into a single repaint when painting falls behind.
            timer.setCoalesce(true);
            timer.setRepeats(true);

            // Starts the clock that getTimer reads for the HUD's elapsed time.
            activeLevel.startTimer();
            timer.start();
            this.addMouseMotionListener(this);
            this.addMouseListener(this);
            // run the cascade logic in a separate thread
            updateTimer = new Timer("cascade");
            activeLevel.startTimerTask(updateTimer);
        }

        public ActiveLevel getActiveLevel() {
            return activeLevel;
        }

        @Override
        public void paint(Graphics graphics) {
            // Reads the offset the Cascade last applied, not the pending one from
            // setViewPortLocation.
            activeLevel.getViewPort(viewPort);

            x += dx;
            y += dy;

            // Reversing dx and clamping keeps x inside the level; e.g. x = -3 with dx = -3 becomes
            // dx = 3 and x = 0.
            if (x < 0 || x + viewPort.width > activeLevel.getLevel().getWidth()) {
                dx = 0 - dx;
                x = Math.max(0, Math.min(activeLevel.getLevel().getWidth(), x));
            }

            if (y < 0 || y + viewPort.height > activeLevel.getLevel().getHeight()) {
                dy = 0 - dy;
                y = Math.max(0, Math.min(activeLevel.getLevel().getHeight(), y));
            }

            activeLevel.paint((Graphics2D) graphics, getWidth(), getHeight());
            // This location reaches the Cascade only at the end of the next paint call, so
            // scrolling trails the mouse by about a frame.
            activeLevel.setViewPortLocation((int) x, (int) ay);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            repaint();
        }

        public void mouseDragged(MouseEvent e) {
            // Mouse y is doubled and capped so the view never extends past the level's bottom;
            // e.g. with a 1000-pixel level and a 400-pixel view, y = 350 gives 700, capped to 600.
            ay = Math.min(e.getY() * 2.0, activeLevel.getLevel().getHeight() - viewPort.height);
        }

        public void mouseMoved(MouseEvent e) {

            ay = Math.min(e.getY() * 2.0, activeLevel.getLevel().getHeight() - viewPort.height);
        }

        public void mouseClicked(MouseEvent e) {

        }

        public void mousePressed(MouseEvent e) {
            mouseDown = true;
        }

        public void mouseReleased(MouseEvent e) {
            mouseDown = false;
        }

        public void mouseEntered(MouseEvent e) {

        }

        public void mouseExited(MouseEvent e) {

        }
    }


    protected Level level;
    protected BufferedImage levelImage;
    protected long timer = 0;
    protected Cascade cascade;
    private static ImageIcon emptyVessel = new ImageIcon(ActiveLevel.class.getResource("/cascade/images/empty_vessel.png"));
    private static ImageIcon timerVessel = new ImageIcon(ActiveLevel.class.getResource("/cascade/images/timer_vessel.png"));
    private static ImageIcon waterVessel = new ImageIcon(ActiveLevel.class.getResource("/cascade/images/water_vessel.png"));

    private static volatile long lastMs = 0;

    private static Color textBG = new Color(0, 0, 0, 0x80);


    private Floater exampleFloater;
    private int viewPortWidth = 0, viewPortHeight = 0;
    private BufferedImage offscreen;
    private BufferedImage levelBG;
    private Timer dropUpdateTimer;
    private int newViewPortX = 0, newViewPortY = 0;

    private LevelProfiler profiler;

    /**
     * Sizes the offscreen image and the Cascade to the viewport, makes a level-image buffer at
     * half the level's width and height, and places the duck at water cell (150, 80).
     */
    public ActiveLevel(Level level, int viewPortWidth, int viewPortHeight) {
        if (System.getProperty("os.name").startsWith("Mac")) {
            offScreenBuffer = false;
            System.out.println("No offscreen");
        }

        this.level = level;
        this.viewPortWidth = viewPortWidth;
        this.viewPortHeight = viewPortHeight;

        offscreen = new BufferedImage(viewPortWidth, viewPortHeight, BufferedImage.TYPE_INT_ARGB);

        cascade = new Cascade(this, viewPortWidth, viewPortHeight);
        levelImage = new BufferedImage(level.getWidth() / 2, level.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
        exampleFloater = new Floater(this, new Point(150, 80));
        levelBG = level.getBackgroundImage();
    }

    public void setViewPortBounds(Rectangle rect) {
        setViewPortLocation(rect.x, rect.y);
        setViewPortSize(rect.width, rect.height);
    }

    public void setViewPortSize(int width, int height) {
        this.viewPortWidth = width;
        this.viewPortHeight = height;
    }

    public void setViewPortLocation(int x, int y) {
        newViewPortX = x;
        newViewPortY = y;
    }

    /**
     * Fills the caller's rectangle rather than allocating one, so it can be called every frame.
     */
    public void getViewPort(Rectangle rect) {
        rect.x = cascade.getViewPortX();
        rect.y = cascade.getViewPortY();
        rect.width = viewPortWidth;
        rect.height = viewPortHeight;
    }

    /**
     * Shares the offscreen image, so calls must not overlap. With the buffer on, it composes there
     * and then scales the result to targetWidth by targetHeight; otherwise it draws directly at
     * viewport size.
     */
    public void paint(Graphics2D graphics, int targetWidth, int targetHeight) {
        long dt = System.currentTimeMillis();

        Graphics2D gOff = null;
        if (offScreenBuffer) {
            gOff = offscreen.createGraphics();
        } else {
            gOff = graphics;
        }

        Point p = new Point();
        BufferedImage waterImage = null;

        // p receives the viewport offset together with the water image, and both the background
        // cut and the duck use that offset.
        waterImage = cascade.getUpdate(p);

        int viewPortX = p.x;
        int viewPortY = p.y;
        int vpX2 = viewPortX + viewPortWidth;
        int vpY2 = viewPortY + viewPortHeight;
        // Copies the viewport-sized window of the full-resolution background at (viewPortX,
        // viewPortY) to the target's top-left.
        gOff.drawImage(levelBG, 0, 0, viewPortWidth, viewPortHeight, viewPortX, viewPortY, vpX2, vpY2, null);

        if (profiler != null) {
            if (profiler.specialEffects()) {
                // Weights sum to 1 (8 x 0.0625 + 0.5), so brightness is kept while each pixel is
                // softened with its eight neighbours; ConvolveOp's default edge handling zeroes
                // the one-pixel border.
                float[] my_kernel = {
                    0.0625f, 0.0625f, 0.0625f,
                    0.0625f, 0.5f, 0.0625f,
                    0.0625f, 0.0625f, 0.0625f};
                ConvolveOp op = new ConvolveOp(new Kernel(3, 3, my_kernel));
                // Filtering into null creates a new image, leaving the Cascade's image unchanged.
                waterImage = op.filter(waterImage, null);
            }
        }

        // The water image holds the view at half resolution from its origin, so a 600x400 viewport
        // takes its top-left 300x200 region and doubles it.
        gOff.drawImage(waterImage, 0, 0, viewPortWidth, viewPortHeight, 0, 0, viewPortWidth / 2, viewPortHeight / 2, null);

        // Floater works in water cells, at half the level's resolution.
        Graphics2D gFloater = (Graphics2D) gOff.create();
        gFloater.scale(2, 2);
        exampleFloater.paint(gFloater, viewPortX / 2, viewPortY / 2);
        gFloater.dispose();

        // HUD at the viewport's top right: the timer vessel, then the water vessel, each labelled.
        int hudX = viewPortWidth - 8 - 2 * 80, hudY = 8;
        // hudX is the view width minus an 8-pixel margin and two 80-pixel columns, e.g. 600 - 8 -
        // 160 = 432.
        long time = getTimer();
        int drops = cascade.getDropCount();
        drawVessel(gOff, timerVessel.getImage(), hudX, hudY, time, getTimeLimit());
        drawVessel(gOff, waterVessel.getImage(), hudX + 80, hudY, drops, getDropTarget());
        // Labels sit 20 px below the 128-px vessels; integer division shows elapsed time in whole
        // seconds.
        drawText(gOff, hudX, hudY + 128 + 20, time / 1000 + " s", Color.WHITE, textBG);
        drawText(gOff, hudX + 80, hudY + 128 + 20, drops + "/" + getDropTarget(), Color.WHITE, textBG);

        // Scales the composed viewport to the caller's size; without the buffer everything is
        // already on screen.
        if (offScreenBuffer) {
            graphics.drawImage(offscreen, 0, 0, targetWidth,
                    targetHeight, 0, 0, viewPortWidth, viewPortHeight, null);
            gOff.dispose();
        }

        // dt covers only this paint, while lastMs is the latest update duration from the timer
        // thread.
        dt = System.currentTimeMillis() - dt;

        if (profiler != null)
            profiler.update(cascade.getDropCount(), (int) lastMs, (int) dt);

        cascade.setViewPortOffset(newViewPortX, newViewPortY); // send these parameters down to cascade to be used in the next update (so concurrently somewhat)
    }

    /**
     * Draws the gradient clipped to the band from showPixels down to the bottom of a 32x128
     * vessel, restores the caller's clip, then draws the empty vessel image over it; e.g.
     * showPixels 32 reveals the lower 96 rows.
     */
    private void drawVessel(Graphics2D g, Image gradient, int x, int y, int showPixels) {
        Shape s = g.getClip();
        g.setClip(x, y + showPixels, 32, 128 - showPixels);
        g.drawImage(gradient, x, y, null);
        g.setClip(s);
        g.drawImage(emptyVessel.getImage(), x, y, null);
    }

    /**
     * Caps current at max and maps the ratio to 0..128 hidden rows; e.g. 25 of 100 gives 32. A max
     * of 0 with non-negative current gives 0/0.0 = NaN, which the int cast turns into 0.
     */
    private void drawVessel(Graphics2D g, Image gradient, int x, int y, int current, int max) {
        if (current > max) current = max;
        double level = (current / (double) max);
        drawVessel(g, gradient, x, y, (int) (level * 128));
    }

    /**
     * Same mapping for milliseconds; e.g. 30000 ms of a 60000 ms limit hides 64 rows.
     */
    private void drawVessel(Graphics2D g, Image gradient, int x, int y, long current, long max) {
        if (current > max) current = max;
        double level = (current / (double) max);
        drawVessel(g, gradient, x, y, (int) (level * 128));
    }

    private void drawText(Graphics2D g, int x, int y, String s, Color fg, Color bg) { // draw simple text label with background
        g.setColor(bg);
        // Only the string's width and height are used: the box's top sits one font size above
        // baseline y, padded by 4 px, and the text is drawn 4 px right and 2 px below (x, y).
        java.awt.geom.Rectangle2D rect = g.getFont().getStringBounds(s, g.getFontRenderContext());
        Rectangle r2 = rect.getBounds();
        r2.x = x;
        r2.y = y;
        g.fillRect(r2.x, r2.y - g.getFont().getSize(), r2.width + 4, r2.height + 4); // fiddle factor to enclose text with margin

        g.setColor(fg);
        x += 2;
        g.drawString(s, x + 2, y + 2);
    }

    public Cascade getCascade() {
        return cascade;
    }

    public long getTimeLimit() {
        return level.getTimeLimit();
    }

    public int getDropTarget() {
        return level.getDropTarget();
    }

    /**
     * Until this is called, timer is 0 and getTimer returns milliseconds since the epoch.
     */
    public void startTimer() {
        timer = System.currentTimeMillis();
    }

    public long getTimer() {
        return System.currentTimeMillis() - timer;
    }

    public Level getLevel() {
        return level;
    }

    public BufferedImage getWaterImage() {
        return levelImage;
    }

    /**
     * Runs on the timer thread: advances the water spread and the duck one step. When the profiler
     * asks for drops, it adds 17 - lastMs of them on row 0 at x from 100 up to 100 + level width;
     * e.g. 12 drops after a 5 ms update, none once an update took 17 ms or more.
     */
    public void update(boolean updateNow) {
        cascade.updateSpread();
        exampleFloater.update();
        if (profiler != null && profiler.addDrops()) {
            int addDrops = 17 - (int) lastMs;
            if (lastMs < 20) // only update if time remains to update at 50Hz
                for (int ad = 0; ad < addDrops; ++ad)
                    cascade.addDrop(100 + (int) (Math.random() * level.getWidth()), 0);
        }
    }

    @Override
    public void run() {
        // Times update plus updateBuffer and publishes the result through the volatile lastMs, so
        // paint and the next update see it.
        long t = System.currentTimeMillis();
        update(true);
        cascade.updateBuffer();
        lastMs = System.currentTimeMillis() - t;
    }

    /**
     * Schedules run 20 ms from now and every 20 ms after; fixed-rate scheduling runs late ticks
     * back to back to catch up, and a TimerTask can be scheduled only once.
     */
    public void startTimerTask(Timer dropUpdateTimer) {
        this.dropUpdateTimer = dropUpdateTimer;
        dropUpdateTimer.scheduleAtFixedRate(this, 20, 20);
    }
}
