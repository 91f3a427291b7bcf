package com.dramelia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f04001d;
        public static int labu_emblem = 0x7f04001f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_DrameLia = 0x7f0b000f;
        public static int Theme_DrameLia_Splash = 0x7f0b0010;

        private style() {}
    }
}
