package cascade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.IntPredicate;

import org.junit.Test;

/**
 * ActiveLevel on the demo level, as LevelPane builds it: drops fed by a profiler, and the water,
 * duck and HUD painted onto an image.
 */
public class ActiveLevelTest {
    /** Records what paint hands it. */
    static class Profiler implements LevelProfiler {
        boolean effects;
        int dropCount = -1;

        public void update(int dropCount, int lastFrameMs, int frameMs) {
            this.dropCount = dropCount;
        }

        public boolean addDrops() {
            return true;
        }

        public boolean specialEffects() {
            return effects;
        }
    }

    static ActiveLevel demo() {
        Level level = new Level(
                ActiveLevel.class.getResource("/cascade/images/big_demo_bg.png"),
                ActiveLevel.class.getResource("/cascade/images/big_demo_mask.png"),
                ActiveLevel.class.getResource("/cascade/images/big_demo_self_level.png"));
        return new ActiveLevel(level, 600, 400);
    }

    private static BufferedImage runAndPaint(ActiveLevel activeLevel, Profiler profiler) {
        activeLevel.setProfiler(profiler);
        activeLevel.startTimer();
        int start = activeLevel.getCascade().getDropCount();
        for (int i = 0; i < 20; ++i) {
            activeLevel.run();
        }
        assertTrue(activeLevel.getCascade().getDropCount() > start);
        BufferedImage frame = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
        activeLevel.paint(frame.createGraphics(), 600, 400);
        return frame;
    }

    /** Counts the pixels left of the HUD for which the test holds. */
    private static int count(BufferedImage frame, IntPredicate test) {
        int n = 0;
        for (int y = 0; y < 400; ++y) {
            for (int x = 0; x < 400; ++x) {
                n += test.test(frame.getRGB(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void runAddsDropsAndPaintShowsWaterAndHud() {
        ActiveLevel activeLevel = demo();
        Profiler profiler = new Profiler();
        BufferedImage frame = runAndPaint(activeLevel, profiler);
        assertTrue(count(frame, rgb -> rgb == Cascade.WATER) > 0);
        // The timer vessel's bottom, just after startTimer: its plain colour.
        assertEquals(0xFFE65028, frame.getRGB(600 - 168 + 16, 8 + 120));
        assertEquals(activeLevel.getCascade().getDropCount(), profiler.dropCount);
        // The duck, fallen a cell a run from (150, 80), drawn at twice the cell size.
        assertEquals(0xFFFFD200, frame.getRGB(2 * 150, 2 * (100 - 12) + 8));
    }

    @Test
    public void specialEffectsStillPaintWater() {
        Profiler profiler = new Profiler();
        profiler.effects = true;
        BufferedImage frame = runAndPaint(demo(), profiler);
        assertTrue(count(frame, rgb -> (rgb & 0xFF) > ((rgb >> 16) & 0xFF) + 50) > 0);
    }
}
