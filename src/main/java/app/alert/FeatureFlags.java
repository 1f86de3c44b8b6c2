package app.alert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The engine's state as last read. Keys other than the named fields are console variables and
 * their numbers.
 */
public final class FeatureFlags {
    public final String target;
    public final boolean enabled;
    public final long timestamp;
    public final long counter;
    public final double fps;
    public final int cap;
    public final int maxLevel;
    public final String rawFlags;
    public final HashSet<String> flags = new HashSet<>();
    public final HashMap<String, Double> numbers = new HashMap<>();

    /**
     * The empty state: English texts, nothing enabled and no flags.
     */
    public FeatureFlags() {
        this(new JSONObject());
    }

    public FeatureFlags(JSONObject json) {
        target = json.optString("target", "en");
        enabled = json.optBoolean("enabled");
        timestamp = json.optLong("timestamp");
        counter = json.optLong("counter");
        fps = json.optDouble("fps", 0d);
        cap = json.optInt("cap");
        maxLevel = json.optInt("maxLevel");
        rawFlags = json.optString("flags");
        if (!rawFlags.isEmpty()) flags.addAll(Arrays.asList(rawFlags.split(",")));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Number) numbers.put(key, ((Number) value).doubleValue());
        }
    }

    public boolean hasFlag(String name) {
        return flags.contains(name);
    }

    public double getNumber(String name, double fallback) {
        Double value = numbers.get(name);
        return value != null ? value : fallback;
    }

    /**
     * An option without a hint is always enabled; otherwise the engine must have its variable.
     */
    public boolean isEnabled(int option) {
        String hint = SettingsState.OPTIONS[option].hint;
        return hint == null || hasFlag(hint);
    }
}
