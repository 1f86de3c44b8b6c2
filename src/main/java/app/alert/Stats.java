package app.alert;

/**
 * The adaptive resolution's streaks; FpsMonitor says what each field holds.
 */
public final class Stats {
    public long endTime;
    public long startTime;
    public int offset;
    public int count;
    public int width;
    public int height;
}
