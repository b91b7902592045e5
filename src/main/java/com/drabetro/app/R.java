package com.drabetro.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher         = 0x7f080000;
        public static int ic_launcher_round   = 0x7f080001;
        private mipmap() {}
    }

    public static final class color {
        public static int page       = 0x7f020005;
        public static int ink        = 0x7f020002;
        public static int cheek      = 0x7f020000;
        public static int icon_bg    = 0x7f020001;
        public static int star_fill  = 0x7f020008;
        public static int star_stroke = 0x7f020009;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
