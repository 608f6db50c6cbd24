package com.obveria.android;

public final class R {

    private R() {}

    public static final class drawable {
        public static int brand_app_icon = 0x7f040000;
        public static int ic_stat_vpn = 0x7f040007;
        public static int mascot_connected = 0x7f040008;
        public static int mascot_connecting = 0x7f040009;
        public static int mascot_happy_head = 0x7f04000a;
        public static int mascot_offline = 0x7f04000b;
        public static int mascot_reconnecting = 0x7f04000c;
        public static int mascot_sleeping_head = 0x7f04000d;
        public static int mascot_success = 0x7f04000e;
        public static int mascot_walking = 0x7f04000f;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int vpn_notification_channel = 0x7f090067;
        public static int vpn_notification_connected = 0x7f090068;
        public static int vpn_notification_connecting = 0x7f090069;
        public static int vpn_notification_disconnect = 0x7f09006a;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ObveRia = 0x7f0a0009;

        private style() {}
    }
}
