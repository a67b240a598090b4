package cascade.core;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The water simulation: drops fall and spread over the level's walls on a grid at half the
 * level's resolution, and are copied into the active level's water image after each update.
 */
public class Cascade {
    /** A wall cell: white with zero alpha, so walls don't hide the background. */
    static final int WALL = 0x00FFFFFF;
    /** A water cell: opaque, with a non-zero low (blue) byte. */
    static final int WATER = 0xFF3070FF;

    private ActiveLevel activeLevel;
    private int width, height;
    private int viewPortWidth, viewPortHeight;
    private int[] cells;
    private int[] drops;
    private int dropCount = 0;
    private int newViewPortX = 0, newViewPortY = 0;
    private int viewPortX = 0, viewPortY = 0;

    public Cascade(ActiveLevel activeLevel, int viewPortWidth, int viewPortHeight) {
        this.activeLevel = activeLevel;
        this.viewPortWidth = viewPortWidth;
        this.viewPortHeight = viewPortHeight;
        Level level = activeLevel.getLevel();
        width = level.getWidth() / 2;
        height = level.getHeight() / 2;
        cells = new int[width * height];
        drops = new int[width * height];
        BufferedImage mask = level.getMaskImage();
        BufferedImage selfLevel = level.getSelfLevelImage();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if ((mask.getRGB(2 * x, 2 * y) & 0xFFFFFF) != 0) {
                    cells[x + y * width] = WALL;
                } else if ((selfLevel.getRGB(2 * x, 2 * y) & 0xFFFFFF) != 0) {
                    addDrop(x, y);
                }
            }
        }
    }

    public void addDrop(int x, int y) {
        int p = x + y * width;
        if (cells[p] == 0) {
            cells[p] = WATER;
            drops[dropCount++] = p;
        }
    }

    /**
     * One step for every drop: out past getMissed, else down, else sideways within its row to a
     * random side first, else stays.
     */
    public void updateSpread() {
        int missed = getMissed();
        for (int i = 0; i < dropCount; ) {
            int p = drops[i];
            if (p > missed) {
                cells[p] = 0;
                drops[i] = drops[--dropCount];
                continue;
            }
            int to = p + width;
            if (cells[to] != 0) {
                boolean leftFirst = Math.random() < 0.5;
                to = side(p, leftFirst ? -1 : 1);
                if (to < 0) {
                    to = side(p, leftFirst ? 1 : -1);
                }
            }
            if (to >= 0) {
                cells[p] = 0;
                cells[to] = WATER;
                drops[i] = to;
            }
            ++i;
        }
    }

    /** The cell beside p in direction d (-1 or 1) if it is empty and in p's row, else -1. */
    private int side(int p, int d) {
        int to = p + d;
        return (to >= 0 && to / width == p / width && cells[to] == 0) ? to : -1;
    }

    public int getDropCount() {
        return dropCount;
    }

    public int getMissed() {
        return width * (height - 1) - 1;
    }

    public int getRunWidth() {
        return width;
    }

    public int[] getRawPixels() {
        return ((DataBufferInt) activeLevel.getWaterImage().getRaster().getDataBuffer()).getData();
    }

    /**
     * Copies the cells into the water image and applies the last viewport origin given, kept
     * inside the level.
     */
    public synchronized void updateBuffer() {
        System.arraycopy(cells, 0, getRawPixels(), 0, cells.length);
        Level level = activeLevel.getLevel();
        viewPortX = Math.max(0, Math.min(newViewPortX, level.getWidth() - viewPortWidth));
        viewPortY = Math.max(0, Math.min(newViewPortY, level.getHeight() - viewPortHeight));
    }

    public synchronized void setViewPortOffset(int x, int y) {
        newViewPortX = x;
        newViewPortY = y;
    }

    public int getViewPortX() {
        return viewPortX;
    }

    public int getViewPortY() {
        return viewPortY;
    }

    /**
     * Sets p to the applied viewport origin and returns the half-resolution water under the
     * viewport.
     */
    public synchronized BufferedImage getUpdate(Point p) {
        p.setLocation(viewPortX, viewPortY);
        return activeLevel.getWaterImage().getSubimage(viewPortX / 2, viewPortY / 2, viewPortWidth / 2, viewPortHeight / 2);
    }
}
