/*
 * Moves and draws a duck through the Cascade's raw pixel array, treating a cell as free when its
 * low byte is zero. update steps the cell index p1 by at most one cell per call and marks the new
 * cell magenta in that shared array. updatePhysics instead applies gravity, slope push, buoyancy
 * and friction to the velocities, then walks the double position x, y along a Bresenham line,
 * bouncing off pixels equal to Cascade.WALL. paint draws from p1 and paintPrecise from x, y, both
 * in half-resolution cells offset by the viewport.
 */
package cascade.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.ImageIcon;

public class Floater {
    private static ImageIcon duck = new ImageIcon(Floater.class.getResource("/cascade/images/duck.png"));
    protected ActiveLevel level;
    /**
     * Row-major index of the duck's cell in a grid half the level's width wide.
     */
    protected int p1;
    protected double vx = 0, vy = 0.0;
    protected double x=0, y=0; // coordinates in game
    /**
     * rho is the sideways push on a slope, rhoWater the upward push in water, g gravity per step,
     * vCol the factor on vy after a vertical wall hit, friction the per-step decay.
     */
    private static final double rho = 0.5, rhoWater = 0.2, g=0.1, vCol = -0.5, friction = 0.9;

    public Floater(ActiveLevel level, Point start) {
        this.level = level;
        this.p1 = start.x + start.y * (level.getLevel().getWidth() / 2);
        x = start.x;
        y = start.y;
    }

    public void reset(int x, int y) {
        p1 = x + y * (level.getLevel().getWidth() / 2);
        this.x = x;
        this.y = y;
    }

    /**
     * Recovers the cell from p1 by modulo and division; e.g. with 400-cell rows p1 = 32150 is
     * (150, 80), and the 16x16 duck is drawn at (142, 68) minus the viewport, centred on the cell
     * with its bottom 4 cells below it.
     */
    public void paint(Graphics2D g, int viewPortX, int viewPortY) {
        int width = level.getLevel().getWidth() / 2;
        g.setColor(Color.WHITE);
        int x = p1 % width;
        int y = p1 / width;
        x -= 8;
        y -= 12;
        x -= viewPortX;
        y -= viewPortY;
        g.drawImage(duck.getImage(), x, y, 16, 16, null);
    }

    /**
     * Draws from the double position and labels the velocity to one decimal; each call also prints
     * the position to standard output.
     */
    public void paintPrecise(Graphics2D g, int viewPortX, int viewPortY) {
        g.setColor(Color.WHITE);
        int x = (int)this.x;
        int y = (int)this.y;
        x -= 8;
        y -= 12;
        x -= viewPortX;
        y -= viewPortY;
        g.drawImage(duck.getImage(), x, y, 16, 16, null);
        g.drawString(String.format("V: %1.1f,%1.1f", vx, vy), x, y);
        System.out.println("D: " + this.x + "," + this.y);
    }

    public void update() {
        p1 = update(p1);
    }

    /**
     * Velocities first, then the move that uses them; updateVelocities recomputes its index from
     * x, y.
     */
    public void updatePhysics() {
        updateVelocities(p1);
        move();
    }

    public int argbAt(int[] pixels, int run_width, int x, int y) {
        return pixels[x+y*run_width];
    }

    /**
     * Steps one cell at a time from (x, y) toward (x + vx, y + vy); x and y change by whole cells,
     * so their fractional parts carry over between calls.
     */
    public void move() {
        Cascade cascade = level.getCascade();
        int[] pixels = cascade.getRawPixels();
        int run_width = cascade.getRunWidth();

        // Bresenham
        int x0 = (int) this.x, y0 = (int)this.y;
        int x1 = (int) (this.x + vx), y1 = (int)(this.y + vy);

        int dy = y1 - y0;
        int dx = x1 - x0;

        // Under one cell of movement the velocity is added as is, so small speeds build up until
        // they cross a cell boundary.
        if ((dx|dy)==0) {
            x += vx;
            y += vy;
            return;
        }
        int stepy;
        if (dy<0) {
            dy = -dy;
            stepy = -1;
        } else {
            stepy = 1;
        }

        int stepx;
        if (dx<0) {
            dx = -dx;
            stepx = -1;
        } else {
            stepx = 1;
        }

        // Doubling lets the error term start at dx >> 1 without fractions.
        dy <<= 1;
        dx <<= 1;

        // x-major: one column per pass, plus a row step whenever the error term is non-negative;
        // e.g. a move of (4, 1) steps y once.
        if (dx>dy) {
            int fraction = dy - (dx>>1);
            while (x0!=x1) {
                if (fraction>=0) {
                    y0 += stepy;
                    // Exactly Cascade.WALL (zero alpha, white) counts as a wall: vy is reversed and
                    // halved and vertical stepping stops.
                    if (argbAt(pixels, run_width, x0, y0)==Cascade.WALL) {
                        vy *= vCol;
                        y0 -= stepy;
                        stepy = 0;
                    }
                    y += stepy;
                    fraction -= dx;
                }
                x0 += stepx;
                int xPix = argbAt(pixels, run_width, x0, y0);
                // A wall reverses vx and ends the walk by setting x1 to the last free column; a
                // pixel with any non-zero RGB slows vx by friction but is entered.
                if (xPix == Cascade.WALL) {
                    vx = 0 - vx;
                    x0 -= stepx;
                    x1 = x0;
                } else if ((xPix&0xFFFFFF)!=0) {
                    vx *= friction;
                    x += stepx;
                } else {
                    x += stepx;
                }

                fraction += dy;
            }
        } else {
            // y-major mirror of the loop above: a wall in the row direction scales vy by vCol and
            // ends the walk via y1.
            int fraction = dx - (dy>>1);
            while (y0!=y1) {
                if (fraction>=0) {
                    x0 += stepx;
                    int xPix = argbAt(pixels, run_width, x0, y0);
                    if (xPix == Cascade.WALL) {
                        vx = 0 - vx;
                        x0 -= stepx;
                        stepx = 0;
                    } else if ((xPix&0xFFFFFF)!=0) {
                        vx *= friction;
                        x += stepx;
                    } else {
                        x += stepx;
                    }
                    fraction -= dy;
                }
                y0 += stepy;
                if (argbAt(pixels, run_width, x0, y0)==Cascade.WALL) {
                    vy *= vCol;
                    y0 -= stepy;
                    y1 = y0;
                }
                y += stepy;
                fraction += dx;
            }
        }

        // Only x is clamped, to the full level width, before the index is rebuilt with the
        // Cascade's row width.
        x = Math.max(0,Math.min(x, level.getLevel().getWidth()));

        p1 = (int)(x + y * run_width);
    }

    /**
     * Decays both velocities, then adds at most one push: gravity when the cell at (x, y) and the
     * one below are free, a push toward the free side when resting on something with exactly one
     * free neighbour, or buoyancy inside an occupied cell with an occupied cell above.
     */
    public void updateVelocities(int p) {
        Cascade cascade = level.getCascade();
        int[] pixels = cascade.getRawPixels();
        int run_width = cascade.getRunWidth();

        vx *= friction;
        vy *= friction;

        p = (int)this.x + (int)this.y * run_width;
        // An index past getMissed respawns the duck on row 0 at a random column, keeping the
        // already decayed velocities.
        if (p > cascade.getMissed()) {
            reset((int)(Math.random() * run_width),0);
            return;
        }

        if ((pixels[p] & 0xFF) == 0) { // current cell free
            if ((pixels[p + run_width] & 0xFF) == 0) {// cell below free
                vy += g;
            } else {
                if ((pixels[p+1] & 0xFF) == 0) {
                    if ((pixels[p-1] & 0xFF)!=0) { // edge
                        // free rightwards slope
                        vx += rho;
                    }
                } else {
                    if ((pixels[p-1] & 0xFF) == 0) { // reverse leftwards slope possible
                        vx -= rho;
                    }
                }
            }
        } else { // blocked
            // now check accelerations
            if ((pixels[p-run_width] & 0xFF) != 0) {
                // floated
                vy -=rhoWater;
            }

        }
    }

    /**
     * Returns the next index: one row down into a free cell, one cell along a slope as in
     * updateVelocities, or one row up when the current cell is occupied; e.g. with run_width 300,
     * falling adds 300.
     */
    public int update(int p) {
        Cascade cascade = level.getCascade();
        int[] pixels = cascade.getRawPixels();
        int run_width = cascade.getRunWidth();

        if (p > cascade.getMissed()) {
            // out of bounds - restart at a random horizontal position
            reset((int)(Math.random() * run_width),10);
            // reset has already set p1 to row 10, so that index is returned and nothing is marked.
            return p1;
        }

        if ((pixels[p] & 0xFF) == 0) { // current cell free
            if ((pixels[p + run_width] & 0xFF) == 0) {// cell below free
                p += run_width;
            } else {
                if ((pixels[p+1] & 0xFF) == 0) {
                        if ((pixels[p-1] & 0xFF)!=0) { // edge
                            // free rightwards slope
                            p++;
                        }
                } else {
                    if ((pixels[p-1] & 0xFF) == 0) { // reverse leftwards slope possible
                        p--;
                    }
                }
            }
        } else { // blocked
            p -= run_width;
        }

        // Written into the Cascade's own array, so this cell reads as occupied (low byte 0xFF) to
        // later checks.
        pixels[p] = 0xFFFF00FF; // magenta
        return p;
    }
}
