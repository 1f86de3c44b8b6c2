/*
 * Holds one int per OPTIONS entry plus a preset mode and a changed flag. OPTIONS is a fixed table
 * of 32 option specs whose order defines the index every other class uses, so applyPreset,
 * normalize, SettingsDialog.isAllowed and the dialog's spinners all depend on it staying in place.
 * New instances start at each option's default. set routes writes through normalize so unlisted
 * values fall back, while applyPreset writes preset values directly and records the preset in
 * mode.
 */
package app.alert;

import java.util.Arrays;

public final class SettingsState {
    /**
     * Inserting or reordering entries shifts every later index, including the hard-coded ones in
     * applyPreset and SettingsDialog. Most entries come from createTriEnumOption or
     * createBinaryOption; the rest list their own values and defaults, e.g. entry 1 lists 30, 60,
     * 90, 120, 0 and -1 with default 60.
     */
    public static final OptionSpec[] OPTIONS = new OptionSpec[] {
            new OptionSpec(StringDecoder.decode("4f424e404f53"), StringDecoder.decode("554254484b52534e4849"), null, false, 360, new int[] {360, 480, 540, 720, 900, 1080, 0}, StringDecoder.decode("0414111757"), StringDecoder.decode("04131f1757"), StringDecoder.decode("0412131757"), StringDecoder.decode("0410151757"), StringDecoder.decode("041e171757"), StringDecoder.decode("0416171f1757"), StringDecoder.decode("4946534e5142")),
            new OptionSpec(StringDecoder.decode("415754"), StringDecoder.decode("4b4e4a4e53"), null, false, 60, new int[] {30, 60, 90, 120, 0, -1}, StringDecoder.decode("04141707617774"), StringDecoder.decode("04111707617774"), StringDecoder.decode("041e1707617774"), StringDecoder.decode("0416151707617774"), StringDecoder.decode("52494b4e4a4e534243"), StringDecoder.decode("44525453484a")),
            new OptionSpec(StringDecoder.decode("4646"), StringDecoder.decode("4646"), StringDecoder.decode("55096a48454e4b426a746666"), false, 0, new int[] {0, 1, 2, 3, 4, 5}, StringDecoder.decode("484141"), StringDecoder.decode("04617f6666"), StringDecoder.decode("04736666"), StringDecoder.decode("046a7466660715e4b0"), StringDecoder.decode("046a7466660713e4b0"), StringDecoder.decode("046a746666071fe4b0")),
            createTriEnumOption(StringDecoder.decode("53425f5352554254"), StringDecoder.decode("550974535542464a4e4940096a4e57654e4654"), false),
            new OptionSpec(StringDecoder.decode("414e4b534255"), StringDecoder.decode("414e4b534255"), StringDecoder.decode("55096a465f66494e5448535548575e"), false, 1, new int[] {1, 2, 4, 8, 16}, StringDecoder.decode("0416e4b0"), StringDecoder.decode("0415e4b0"), StringDecoder.decode("0413e4b0"), StringDecoder.decode("041fe4b0"), StringDecoder.decode("041611e4b0")),
            new OptionSpec(StringDecoder.decode("544f4643485054"), StringDecoder.decode("544f4643485054"), StringDecoder.decode("5509744f464348507652464b4e535e"), false, 0, new int[] {0, 1, 2, 3}, StringDecoder.decode("484141"), StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784a42434e524a"), StringDecoder.decode("5652464b4e535e784f4e404f")),
            new OptionSpec(StringDecoder.decode("544f4643485078544e5d42"), StringDecoder.decode("544f4643485078544e5d42"), StringDecoder.decode("5509744f46434850096a465f64746a754254484b52534e4849"), true, 256, new int[] {256, 512, 1024, 2048}, StringDecoder.decode("04151211"), StringDecoder.decode("04121615"), StringDecoder.decode("0416171513"), StringDecoder.decode("041517131f")),
            createTriEnumOption(StringDecoder.decode("544f4643485078434e545346494442"), StringDecoder.decode("5509744f4643485009634e5453464944427444464b42"), true),
            new OptionSpec(StringDecoder.decode("4446544446434254"), StringDecoder.decode("4446544446434254"), StringDecoder.decode("5509744f464348500964746a096a465f6446544446434254"), true, 1, new int[] {1, 2}, StringDecoder.decode("0416"), StringDecoder.decode("0415")),
            createTriEnumOption(StringDecoder.decode("514e4250"), StringDecoder.decode("5509714e4250634e5453464944427444464b42"), false),
            createTriEnumOption(StringDecoder.decode("444f4655464453425554"), StringDecoder.decode("5509744c424b4253464b6a42544f6b6863654e4654"), false),
            createTriEnumOption(StringDecoder.decode("5444424942555e"), StringDecoder.decode("5509745346534e446a42544f6b6863634e5453464944427444464b42"), false),
            createTriEnumOption(StringDecoder.decode("434253464e4b"), StringDecoder.decode("5509634253464e4b6a484342"), false),
            createTriEnumOption(StringDecoder.decode("42414142445354"), StringDecoder.decode("5509734849424a4657574255097652464b4e535e"), false),
            createTriEnumOption(StringDecoder.decode("574655534e444b4254"), StringDecoder.decode("5509624a4e535342557457465049754653427444464b42"), false),
            createTriEnumOption(StringDecoder.decode("514240425346534e4849"), StringDecoder.decode("41484b4e46404209634249544e535e7444464b42"), false),
            createTriEnumOption(StringDecoder.decode("514240425346534e484978434e545346494442"), StringDecoder.decode("41484b4e464042096b6863634e5453464944427444464b42"), true),
            new OptionSpec(StringDecoder.decode("454b48484a"), StringDecoder.decode("454b48484a"), StringDecoder.decode("5509654b48484a7652464b4e535e"), false, 0, new int[] {0, 1, 2}, StringDecoder.decode("484141"), StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784f4e404f")),
            createBinaryOption(StringDecoder.decode("434841"), StringDecoder.decode("5509634257534f6841614e424b437652464b4e535e"), false),
            createBinaryOption(StringDecoder.decode("414e4b4a"), StringDecoder.decode("55096a48454e4b4209734849424a4657574255614e4b4a"), false),
            createBinaryOption(StringDecoder.decode("51545e4944"), StringDecoder.decode("550971745e4944"), true),
            createTriEnumOption(StringDecoder.decode("434244464b78534e4a42"), StringDecoder.decode("5509634244464b096146434263525546534e48497444464b42"), true),
            createTriEnumOption(StringDecoder.decode("434244464b78434e545346494442"), StringDecoder.decode("5509634244464b0961464342744455424249744e5d426a524b53"), true),
            createBinaryOption(StringDecoder.decode("544f46415354"), StringDecoder.decode("55096b4e404f53744f4641537652464b4e535e"), true),
            new OptionSpec(StringDecoder.decode("554241554644534e4849"), StringDecoder.decode("554241554644534e4849"), StringDecoder.decode("5509754241554644534e48497652464b4e535e"), true, 0, new int[] {0, 1, 2}, StringDecoder.decode("484141"), StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784f4e404f")),
            createBinaryOption(StringDecoder.decode("444f55484a46534e44"), StringDecoder.decode("5509744442494264484b485561554e4940427652464b4e535e"), true),
            new OptionSpec(StringDecoder.decode("5748484b"), StringDecoder.decode("5748484b"), StringDecoder.decode("550974535542464a4e4940097748484b744e5d42"), true, 0, new int[] {0, 256, 384, 512}, StringDecoder.decode("46525348"), StringDecoder.decode("04151211076a65"), StringDecoder.decode("04141f13076a65"), StringDecoder.decode("04121615076a65")),
            createBinaryOption(StringDecoder.decode("4b46534249445e"), StringDecoder.decode("55096849426155464a42734f554246436b4640"), true),
            new OptionSpec(StringDecoder.decode("4648"), StringDecoder.decode("4648"), StringDecoder.decode("55096a48454e4b4209664a454e4249536844444b52544e48497652464b4e535e"), true, 0, new int[] {0, 1, 2}, StringDecoder.decode("484141"), StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784f4e404f")),
            new OptionSpec(StringDecoder.decode("5542414b4244534e484954"), StringDecoder.decode("5542414b4244534e484954"), StringDecoder.decode("55096a48454e4b4209774e5f424b7755484d42445342437542414b4244534e48497652464b4e535e"), true, 0, new int[] {0, 1, 2}, StringDecoder.decode("484141"), StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784f4e404f")),
            createBinaryOption(StringDecoder.decode("46434657534e5142"), null, true),
            createBinaryOption(StringDecoder.decode("414840"), StringDecoder.decode("5509614840"), true),
    };

    /**
     * Copied by SettingsDialog along with the values; in this class only toString reads it.
     */
    public boolean changed;
    /**
     * Preset last applied by applyPreset, always kept within 0..3 there.
     */
    public int mode;
    /**
     * OPTIONS is initialised earlier in the class, so this length always matches it and values[i]
     * pairs with OPTIONS[i].
     */
    public final int[] values = new int[OPTIONS.length];

    public SettingsState() {
        for (int i = 0; i < values.length; i++) values[i] = OPTIONS[i].defaultValue;
    }

    public static OptionSpec createTriEnumOption(String name, String hint, boolean restricted) {
        // Alias equals name, default is 0, and values 0, 1 and 2 share the same three labels
        // across every such option.
        return new OptionSpec(name, name, hint, restricted, 0, new int[] {0, 1, 2}, StringDecoder.decode("5652464b4e535e784b4850"), StringDecoder.decode("5652464b4e535e784a42434e524a"), StringDecoder.decode("5652464b4e535e784f4e404f"));
    }

    public static OptionSpec createBinaryOption(String name, String hint, boolean restricted) {
        // Values 0 and 1 with default 0; the first label goes with 0.
        return new OptionSpec(name, name, hint, restricted, 0, new int[] {0, 1}, StringDecoder.decode("484141"), StringDecoder.decode("4849"));
    }

    public final int get(int index) {
        // No normalizing on read; an index outside 0..31 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    // Resets every option to its default for the given preset; the value at index 1 is kept.
    public final void applyPreset(int preset) {
        // Option 1 is saved before the reset and restored right after, so no preset changes it.
        int fps = values[1];
        for (int i = 0; i < values.length; i++) values[i] = OPTIONS[i].defaultValue;
        values[1] = fps;
        switch (preset) {
            // Preset 0 keeps every default.
            case 0: break;
            // Preset 1 raises six options above their defaults, e.g. option 0 to 540 and option 6
            // to 512.
            case 1:
                values[0] = 540;
                values[2] = 1;
                values[3] = 1;
                values[4] = 2;
                values[5] = 1;
                values[6] = 512;
                break;
            default:
                // Negative presets end up here and keep only the defaults.
                if (preset < 2) break;
                // Presets 2 and up share one branch: 2 picks the middle settings and 3 or more the
                // top ones, e.g. option 0 becomes 720 for 2 and 1080 for 3.
                values[0] = preset == 2 ? 720 : 1080;
                values[2] = preset == 2 ? 3 : 4;
                values[3] = preset == 2 ? 1 : 2;
                values[4] = preset == 2 ? 4 : 8;
                // Option 5 takes the preset number itself, e.g. 2 for preset 2.
                values[5] = preset;
                values[6] = preset == 2 ? 1024 : 2048;
                values[7] = preset == 2 ? 1 : 2;
                values[8] = 2;
                // shade is 1 for preset 2 and 2 for higher presets. It is applied to options 9–16
                // and to options 17, 21, 22 and 24.
                int shade = preset == 2 ? 1 : 2;
                for (int i : new int[] {9, 10, 11, 12, 13, 14, 15, 16}) values[i] = shade;
                values[17] = shade;
                // Options 18 and 25 are switched on only for preset 3.
                values[18] = preset == 3 ? 1 : 0;
                values[19] = 1;
                values[21] = shade;
                values[22] = shade;
                values[23] = 1;
                values[24] = shade;
                values[25] = preset == 3 ? 1 : 0;
                // Options 20 and 26–30 are set by no preset and stay at their defaults.
                values[31] = 1;
        }
        // The clamp keeps mode in 0..3, e.g. preset 5 records 3 and preset -1 records 0.
        mode = Math.max(0, Math.min(3, preset));
    }

    public final void set(int index, int value) {
        // Writing through normalize keeps listed values and replaces anything else with the
        // fallback.
        values[index] = normalize(index, value);
    }

    // Index 1 accepts 0 or any value from 15 to 240; other options must hold one of their listed values.
    public static int normalize(int index, int value) {
        // E.g. 75 is kept, while 10 and 300 become 60.
        if (index == 1) return value == 0 || (value >= 15 && value <= 240) ? value : 60;
        // E.g. option 4 given 3 stores its default 1, and given 8 stores 8.
        return OPTIONS[index].indexOfValue(value) >= 0 ? value : OPTIONS[index].defaultValue;
    }

    /**
     * The value saved for an option: what normalize leaves of it.
     */
    public static int storedValue(int index, int value) {
        return normalize(index, value);
    }

    @Override
    public final String toString() {
        // Joins mode, every value via Arrays.toString and changed, each after a decoded label.
        return StringDecoder.decode("5755425442531a") + mode + StringDecoder.decode("0751464b5242541a") + Arrays.toString(values) + StringDecoder.decode("07415754685142554b465e1a") + changed;
    }
}
