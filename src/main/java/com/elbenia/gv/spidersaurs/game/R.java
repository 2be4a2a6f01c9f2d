package com.elbenia.gv.spidersaurs.game;

public final class R {
    private R() {}
    public static final class color {
        public static int colorAccent=0x7f05002d;
        public static int colorPrimary=0x7f05002e;
        public static int colorPrimaryDark=0x7f05002f;
        private color() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }
    public static final class mipmap {
        public static int icon=0x7f0c0000;
        public static int icon_background=0x7f0c0001;
        public static int icon_foreground=0x7f0c0002;
        public static int icon_round=0x7f0c0003;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0e001c;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f0f0005;
        public static int WebViewTheme=0x7f0f0116;
        private style() {}
    }
}
