/*
 * Describes one selectable option: a name, an alias, an optional hint, a restricted flag, a
 * default value and parallel arrays of allowed values and their display labels. Construction fails
 * when the two arrays differ in length. indexOfValue maps a value back to its position for spinner
 * selection.
 */
package app.alert;

public final class OptionSpec {
    public final String name;
    public final String alias;
    public final String hint;
    public final boolean restricted;
    public final int defaultValue;
    public final int[] values;
    public final String[] labels;

    public OptionSpec(String name, String alias, String hint, boolean restricted, int defaultValue, int[] values, String... labels) {
        this.name = name;
        this.alias = alias;
        this.hint = hint;
        this.restricted = restricted;
        this.defaultValue = defaultValue;
        this.values = values;
        this.labels = labels;
        // The check runs after the fields are set; the message is the option's name, e.g. three
        // values with two labels.
        if (values.length != labels.length) throw new IllegalArgumentException(name);
    }

    public final int indexOfValue(int value) {
        // A linear scan that returns the first matching position, or -1 when the value isn't
        // listed; callers test for -1 to spot out-of-list values.
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }
}
