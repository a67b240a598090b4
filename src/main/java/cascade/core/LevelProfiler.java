package cascade.core;

/**
 * Used by client classes to modify game performance and features.
 */
public interface LevelProfiler {
    /**
     * Called after each paint; both times are milliseconds.
     */
    public void update(int dropCount, int lastFrameMs, int frameMs);

    public boolean addDrops();
    public boolean specialEffects();

}
