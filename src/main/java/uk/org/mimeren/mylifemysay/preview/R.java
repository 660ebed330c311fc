package uk.org.mimeren.mylifemysay.preview;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_surface = 2131034141;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int ic_launcher_background = 2131034211;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int splash = 2131165417;
        public static int splash_mark = 2131165418;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689518;
        public static int package_name = 2131689635;
        public static int title_activity_main = 2131689648;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int config = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int file_paths = 2131886083;

        private xml() {
        }
    }
}
