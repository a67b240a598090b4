package cascade.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A level's three images: the background that is shown, the mask whose non-black pixels are
 * walls, and the self level whose non-black pixels are the water the level starts with; plus its
 * time limit and drop target.
 */
public class Level {
    private BufferedImage backgroundImage;
    private BufferedImage maskImage;
    private BufferedImage selfLevelImage;
    private long timeLimit = 120000;
    private int dropTarget = 5000;

    public Level(URL background, URL mask, URL selfLevel) {
        backgroundImage = read(background);
        maskImage = read(mask);
        selfLevelImage = read(selfLevel);
    }

    private static BufferedImage read(URL url) {
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        }
    }

    public int getWidth() {
        return backgroundImage.getWidth();
    }

    public int getHeight() {
        return backgroundImage.getHeight();
    }

    public BufferedImage getBackgroundImage() {
        return backgroundImage;
    }

    public BufferedImage getMaskImage() {
        return maskImage;
    }

    public BufferedImage getSelfLevelImage() {
        return selfLevelImage;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public int getDropTarget() {
        return dropTarget;
    }
}
