package dk.renraria.support;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class id {
        public static int appsCard = 2131230781;
        public static int copyButton = 2131230794;
        public static int deviceCard = 2131230799;
        public static int lanCard = 2131230819;
        public static int localDevicesCard = 2131230824;
        public static int networkCard = 2131230828;
        public static int report = 2131230841;
        public static int runButton = 2131230845;
        public static int status = 2131230871;
        public static int versionFooter = 2131230902;
        public static int westpayCard = 2131230908;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int card_apps_loading = 2131492900;
        public static int card_lan_loading = 2131492901;
        public static int card_local_loading = 2131492902;
        public static int collecting = 2131492903;
        public static int copy_button = 2131492904;
        public static int run_again = 2131492905;
        public static int run_button = 2131492906;
        public static int running = 2131492907;
        public static int status_attention = 2131492909;
        public static int status_initial = 2131492911;
        public static int status_ok = 2131492912;
        public static int subtitle = 2131492913;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NkSupport = 2131558666;

        private style() {
        }
    }
}
