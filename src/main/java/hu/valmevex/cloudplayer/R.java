package hu.valmevex.cloudplayer;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int player_banner = 0x7f010000;
        public static int player_icon = 0x7f010001;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f030000;
    }
}
