package eu.welvador.sdk4game;

public final class R {

    public static final class layout {

        public static final int sdk4game_activity_signin = 0x7f030001;

    }

    public static final class id {

        public static final int actionBar      = 0x7f060017;
        public static final int backBtn        = 0x7f060018;
        public static final int closeBtn       = 0x7f06001b;
        public static final int forwardBtn     = 0x7f060019;
        public static final int spinner        = 0x7f06001e;
        public static final int spinnerContainer = 0x7f06001d;
        public static final int title          = 0x7f06001a;
        public static final int webViewsContainer = 0x7f06001c;

    }

    public static final class raw {

        public static final int no_internet_connection = 0x7f040000;
        public static final int server_error = 0x7f040001;

    }

    public static final class string {

        public static final int action_bar_title = 0x7f080000;

    }

    public static final class drawable {

        public static final int actionbar_bg         = 0x7f020000;
        public static final int btn_bg_selector      = 0x7f020001;
        public static final int icon_arrow_next      = 0x7f02001f;
        public static final int icon_arrow_prev      = 0x7f020020;
        public static final int icon_close           = 0x7f020021;
        public static final int progress_bar         = 0x7f020024;
        public static final int selection_color      = 0x7f020027;
        public static final int spinner              = 0x7f020025;
        public static final int spinner_bg           = 0x7f020026;

    }

}
