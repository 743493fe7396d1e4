package com.fensaza.negatron;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131034112;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131099648;
        private style() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 2130903050;
        public static int ic_launcher_foreground = 2130903051;
        public static int ic_launcher_monochrome = 2130903052;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        private mipmap() {}
    }
    public static final class color {
        public static int colorAccent = 2130837504;
        public static int colorPrimary = 2130837505;
        public static int colorPrimaryDark = 2130837506;
        private color() {}
    }
    public static final class array {
        public static int known_game_file_readers = 2130771968;
        private array() {}
    }
}
