package io.sellanor;

public final class R {
    public static final class xml {
        public static final int remote_key_service = 0x7f060000;
    }
    public static final class style {
        public static final int SellaNor_Home = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int remote_key_service = 0x7f040001;
    }
    public static final class drawable {
        public static final int banner = 0x7f030000;
        public static final int coin_btc = 0x7f030001;
        public static final int coin_eth = 0x7f030002;
        public static final int coin_sol = 0x7f030003;
        public static final int coin_usdt = 0x7f030004;
        public static final int icon = 0x7f030005;
    }
    public static final class color {
        public static final int home_background = 0x7f020000;
    }
    public static final class bool {
        public static final int dream_alone = 0x7f010000;
        public static final int dream_in_home = 0x7f010001;
    }
}
