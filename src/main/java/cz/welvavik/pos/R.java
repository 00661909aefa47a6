package cz.welvavik.pos;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher = 2131230846;
        private drawable() { }
    }

    public static final class string {
        public static int printer_auto_cut = 2131558467;
        public static int printer_extra_feed_default = 2131558468;
        public static int printer_extra_feed_hint = 2131558469;
        public static int printer_extra_feed_label = 2131558470;
        public static int printer_extra_feed_value = 2131558471;
        public static int printer_paper_hint = 2131558472;
        public static int printer_paper_narrow = 2131558473;
        public static int printer_paper_title = 2131558474;
        public static int printer_paper_wide = 2131558475;
        public static int printer_save = 2131558476;
        private string() { }
    }

    public static final class style {
        public static int Theme_Welvavik = 2131624203;
        private style() { }
    }

    public static final class xml {
        public static int catalog_camera_paths = 2131755008;
        public static int network_security_config = 2131755009;
        private xml() { }
    }
}
