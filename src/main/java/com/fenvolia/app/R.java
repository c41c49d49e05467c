package com.fenvolia.app;

public final class R {

    private R() {}

    public static final class style {

        public static int Theme_Fenvolia = 0x7f0a000a;

        private style() {}
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        public static int ic_brand_mark = 0x7f040001;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f020004;
        public static int navy = 0x7f020007;
        public static int white = 0x7f02000e;
        public static int primary = 0x7f02000a;
        public static int mint = 0x7f020005;
        public static int teal = 0x7f02000b;
        public static int mint_screen = 0x7f020006;

        private color() {}
    }

    public static final class string {

        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class xml {

        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
}
