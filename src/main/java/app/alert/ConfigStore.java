package app.alert;

/**
 * The last state the reader took from the engine, and the engine's own streaming-pool values that
 * applySettings restores once its limit is lifted.
 */
public final class ConfigStore {
    public static volatile FeatureFlags flags = new FeatureFlags();
    public static volatile int savedLimit = Integer.MIN_VALUE;
    public static volatile int savedMode;
}
