package online.solravan.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
        public static int colorAccent = 2131034160;
        public static int textColorPrimary = 2131034902;
        public static int textColorSecondary = 2131034903;
        public static int backgroundColor = 2131034141;
        public static int navigationColor = 2131034879;
        public static int ic_launcher_background = 2131034227;
        public static int colorAccentPink = 2131034161;
        public static int colorAccentPurple = 2131034162;
        public static int colorAccentTeal = 2131034163;
        public static int colorButton = 2131034164;
        public static int colorButtonText = 2131034165;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int launcherName = 2131755091;
        public static int hostName = 2131755088;
        public static int asset_statements = 2131755038;
        public static int defaultUrl = 2131755074;
        public static int default_web_client_id = 2131755075;
        public static int google_api_key = 2131755083;
        public static int google_app_id = 2131755084;
        public static int google_crash_reporting_api_key = 2131755085;
        public static int google_storage_bucket = 2131755086;
        public static int gcm_defaultSenderId = 2131755082;
        public static int project_id = 2131755197;

        private string() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165359;
        public static int bg_btn_call_decline = 2131165306;
        public static int bg_btn_call_answer = 2131165305;
        public static int bg_caller_avatar = 2131165307;

        private drawable() {}
    }

    public static final class id {
        public static int webView = 2131231181;
        public static int progressBar = 2131231053;
        public static int swipeRefresh = 2131231122;
        public static int offlineView = 2131231020;
        public static int btnRetry = 2131230812;
        public static int callActionsLayout = 2131230814;
        public static int callerInfoLayout = 2131230818;
        public static int callTypeLabel = 2131230816;
        public static int callerAvatarText = 2131230817;
        public static int callerNameText = 2131230819;
        public static int callStatusText = 2131230815;
        public static int btnDeclineCall = 2131230811;
        public static int btnAnswerCall = 2131230810;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_incoming_call = 2131427356;

        private layout() {}
    }

    public static final class style {
        public static int Theme_SolraVan = 2131821170;
        public static int Theme_LauncherActivity = 2131821095;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }

    public static final class raw {
        public static int call_ringtone = 2131689472;

        private raw() {}
    }
}
