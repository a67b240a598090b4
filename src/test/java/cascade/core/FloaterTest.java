/*
 * Puts a Floater on the buffered demo level and steps it with update, reset and updatePhysics,
 * checking the expected cell indexes at 600 cells a row and the vertical velocity after a bounce.
 */
package cascade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

/**
 * The floater over the demo level's water cells, 600 a row, starting at (150, 80) above the first
 * ledge.
 */
public class FloaterTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from freshly copied cells;
     * pixels is the water image's backing array, so writes into it change that image.
     */
    private final ActiveLevel activeLevel = bufferedDemo();
    private final int[] pixels = activeLevel.getCascade().getRawPixels();

    private static ActiveLevel bufferedDemo() {
        ActiveLevel activeLevel = ActiveLevelTest.demo();
        activeLevel.getCascade().updateBuffer();
        return activeLevel;
    }

    @Test
    public void updateFallsClimbsAndRestarts() {
        Floater floater = new Floater(activeLevel, new Point(150, 80));
        floater.update();
        assertEquals(150 + 81 * 600, floater.p1);
        pixels[floater.p1] = Cascade.WATER;
        floater.update();
        assertEquals(150 + 80 * 600, floater.p1);
        for (int restart = 0; restart < 20; ++restart) {
            floater.reset(150, 399);
            floater.update();
            assertEquals(10, floater.y, 0);
            assertTrue(floater.x < 600);
            assertEquals((int) floater.x + 10 * 600, floater.p1);
        }
    }

    @Test
    public void updatePhysicsFallsAndBouncesOffWalls() {
        Floater floater = new Floater(activeLevel, new Point(150, 80));
        floater.updatePhysics();
        assertTrue(floater.vy > 0);
        // Scans column 150 down from row 80 to its first wall cell; the loop ends only when one is
        // found.
        int wallRow = 80;
        while (pixels[150 + wallRow * 600] != Cascade.WALL) {
            ++wallRow;
        }
        floater = new Floater(activeLevel, new Point(150, wallRow - 1));
        floater.vy = 4;
        floater.updatePhysics();
        // Expected value: 4 * 0.9 * -0.5 = -1.8.
        assertEquals(4 * 0.9 * -0.5, floater.vy, 1e-9);
    }
}
