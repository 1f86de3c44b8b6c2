package app.alert;

/**
 * The adaptive resolution's streaks, and the sample and step they last counted from.
 */
public final class Stats {
    public long lastSampleTime;
    public long lastStepTime;
    public int stableCount;
    public int slowCount;
    public int refreshRate;
    public int maxHeight;
}
