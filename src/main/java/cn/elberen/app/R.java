package cn.elberen.app;

/**
 * Auto-generated R class — DO NOT EDIT.
 */
public final class R {
    private R() { }

    public static final class color {
        public static int yax_bg = 0x7f020008;
        public static int yax_brand = 0x7f020009;
        private color() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }

    public static final class drawable {
        public static int splash_scene = 0x7f040014;
        public static int ic_stat_pill = 0x7f040006;
        private drawable() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() { }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() { }
    }

    public static final class style {
        public static int Theme_Yaoanxin = 0x7f0a000a;
        private style() { }
    }

}
