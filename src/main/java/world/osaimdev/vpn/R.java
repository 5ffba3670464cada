package world.osaimdev.vpn;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int ic_notif = 2131165301;
        public static int ic_shield = 2131165302;
    }
    public static final class string { private string() {}
        public static int app_name = 2131558429;
        public static int auto_reconnect = 2131558430;
        public static int connect = 2131558458;
        public static int connected = 2131558459;
        public static int connecting = 2131558460;
        public static int daily_limit = 2131558462;
        public static int disconnect = 2131558465;
        public static int disconnected = 2131558466;
        public static int download = 2131558467;
        public static int email = 2131558469;
        public static int free_left = 2131558473;
        public static int kill_switch = 2131558476;
        public static int kill_switch_desc = 2131558477;
        public static int language = 2131558478;
        public static int login = 2131558479;
        public static int logout = 2131558480;
        public static int manage_sub = 2131558538;
        public static int no_internet = 2131558543;
        public static int notif_channel = 2131558545;
        public static int notif_connected = 2131558546;
        public static int password = 2131558558;
        public static int premium = 2131558559;
        public static int premium_cancel = 2131558560;
        public static int premium_only = 2131558561;
        public static int premium_price = 2131558562;
        public static int premium_title = 2131558563;
        public static int privacy = 2131558564;
        public static int register = 2131558567;
        public static int reward_granted = 2131558568;
        public static int reward_pending = 2131558569;
        public static int server_unavailable = 2131558579;
        public static int servers = 2131558580;
        public static int session = 2131558581;
        public static int settings = 2131558582;
        public static int subscribe = 2131558587;
        public static int terms = 2131558591;
        public static int this_month = 2131558592;
        public static int today = 2131558593;
        public static int unlimited = 2131558596;
        public static int upload = 2131558597;
        public static int vpn_permission_denied = 2131558598;
        public static int watch_ad = 2131558599;
    }
    public static final class style { private style() {}
        public static int Theme_Osaim = 2131624208;
    }
    public static final class xml { private xml() {}
        public static int _generated_res_locale_config = 2131755008;
        public static int data_extraction_rules = 2131755010;
        public static int network_security_config = 2131755013;
    }
}
