/*
 * Holds int resource identifiers for the plugin, grouped by resource type into nested color,
 * mipmap and string classes. Code reaches them as PluginR.color.white, PluginR.mipmap.ic_launcher
 * and so on; all are compile-time constants, so they are copied into the code that uses them.
 */
package com.game.plugin;

public final class PluginR {
    public static final class color {
        public static final int black = 0x70020000;
        public static final int purple_200 = 0x7002000e;
        public static final int purple_500 = 0x7002000f;
        public static final int purple_700 = 0x70020010;
        public static final int teal_200 = 0x70020011;
        public static final int teal_700 = 0x70020012;
        public static final int white = 0x70020015;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x70060000;
        public static final int ic_launcher_round = 0x70060001;
    }

    public static final class string {
        public static final int app_name = 0x70070015;
    }
}
