/*
 * Writes small PNG images to a temporary folder, loads them as a Level and drives its Cascade
 * through addDrop, updateSpread, updateBuffer and the viewport calls. Cell contents are read from
 * the raw water pixels only after updateBuffer, because the cells reach those pixels only through
 * its copy.
 */
package cascade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The water simulation on a 20x16 level, 10x8 cells: a floor on row 5 from column 2 to 9, a wall
 * at (8, 4), and one self-level drop boxed in at (9, 4).
 */
public class CascadeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActiveLevel activeLevel;
    private Cascade cascade;

    @Before
    public void setUp() throws Exception {
        // Only mask pixels at even coordinates are sampled: row 10 from x 4 to 18 becomes cell row
        // 5, columns 2 to 9, and (16, 8) becomes cell (8, 4).
        BufferedImage mask = new BufferedImage(20, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 4; x < 20; ++x) {
            mask.setRGB(x, 10, 0xFFFFFF);
        }
        mask.setRGB(16, 8, 0xFFFFFF);
        BufferedImage selfLevel = new BufferedImage(20, 16, BufferedImage.TYPE_INT_RGB);
        selfLevel.setRGB(18, 8, 0xFFFFFF);
        Level level = new Level(write("bg", new BufferedImage(20, 16, BufferedImage.TYPE_INT_RGB)),
                write("mask", mask), write("self", selfLevel));
        activeLevel = new ActiveLevel(level, 8, 4);
        cascade = activeLevel.getCascade();
    }

    private URL write(String name, BufferedImage image) throws Exception {
        File file = folder.newFile(name + ".png");
        ImageIO.write(image, "png", file);
        return file.toURI().toURL();
    }

    private int[] buffer() {
        cascade.updateBuffer();
        return cascade.getRawPixels();
    }

    @Test
    public void dropFallsStopsOnWallAndSpreadsInItsRow() {
        // Cell 24 moves down a row per step, to 34 then 44; on the third step cell 54 below is a
        // wall, so the drop goes left or right at random, hence the exclusive-or.
        cascade.addDrop(4, 2);
        cascade.updateSpread();
        assertEquals(Cascade.WATER, buffer()[4 + 3 * 10]);
        cascade.updateSpread();
        assertEquals(Cascade.WATER, buffer()[4 + 4 * 10]);
        cascade.updateSpread();
        int[] pixels = buffer();
        assertEquals(0, pixels[4 + 4 * 10]);
        assertTrue(pixels[3 + 4 * 10] == Cascade.WATER ^ pixels[5 + 4 * 10] == Cascade.WATER);
        // The boxed-in drop has an empty cell at index 40, but on the next row: it stays.
        assertEquals(Cascade.WATER, pixels[9 + 4 * 10]);
        assertEquals(2, cascade.getDropCount());
    }

    @Test
    public void dropPastMissedIsRemovedAndWallsTakeNoDrop() {
        // Width 10 and height 8 give 10 * 7 - 1 = 69. The repeated addDrop finds its cell full and
        // (4, 5) is a wall, so only cell 65 is added beside the boxed drop.
        assertEquals(69, cascade.getMissed());
        cascade.addDrop(5, 6);
        cascade.addDrop(5, 6);
        cascade.addDrop(4, 5);
        assertEquals(2, cascade.getDropCount());
        cascade.updateSpread();
        assertEquals(2, cascade.getDropCount());
        // The first step moved the drop to 75, past 69, so this step removes it and clears its
        // cell.
        cascade.updateSpread();
        assertEquals(1, cascade.getDropCount());
        assertEquals(0, buffer()[5 + 7 * 10]);
    }

    @Test
    public void bufferHoldsWallsAndWater() {
        int[] pixels = buffer();
        assertEquals(Cascade.WALL, pixels[4 + 5 * 10]);
        assertEquals(Cascade.WALL, pixels[8 + 4 * 10]);
        assertEquals(Cascade.WATER, pixels[9 + 4 * 10]);
        assertEquals(0, pixels[0]);
    }

    @Test
    public void viewPortOriginTakesEffectOnUpdateBufferInsideTheLevel() {
        // The origin is applied only by updateBuffer, which clamps x 100 to 20 - 8 = 12; getUpdate
        // then cuts a 4x2 region from (6, 1).
        cascade.setViewPortOffset(100, 3);
        assertEquals(0, cascade.getViewPortX());
        cascade.updateBuffer();
        Point p = new Point();
        BufferedImage water = cascade.getUpdate(p);
        assertEquals(new Point(12, 3), p);
        assertEquals(4, water.getWidth());
        assertEquals(2, water.getHeight());
        // Negative x clamps to 0, and y 50 clamps to 16 - 4 = 12.
        cascade.setViewPortOffset(-5, 50);
        cascade.updateBuffer();
        assertEquals(0, cascade.getViewPortX());
        assertEquals(12, cascade.getViewPortY());
    }
}
