package br.com.landefen.rotaboa.beta;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn_app = 2131165264;
        public static int bg_btn_delivered = 2131165265;
        public static int bg_btn_failed = 2131165266;
        public static int bg_btn_navigate = 2131165267;
        public static int bg_overlay_bubble = 2131165268;
        public static int bg_overlay_card = 2131165269;
        public static int ic_launcher_background = 2131165286;
        public static int ic_launcher_foreground = 2131165287;
        public static int splash = 2131165302;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_collapse_overlay = 2131230786;
        public static int btn_overlay_delivered = 2131230787;
        public static int btn_overlay_failed = 2131230788;
        public static int btn_overlay_navigate = 2131230789;
        public static int btn_overlay_open_app = 2131230790;
        public static int bubble_pkg_badge = 2131230791;
        public static int bubble_stop_number = 2131230792;
        public static int card_address = 2131230794;
        public static int card_packages_count = 2131230795;
        public static int card_stop_header = 2131230796;
        public static int overlay_bubble = 2131230850;
        public static int overlay_card = 2131230851;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int floating_overlay_layout = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }

    private R() {
    }
}
