package com.raldarel.ime;

public final class R {
    private R() {}

    public static final class drawable {
        public static int pill_shadow = 2130771969;
        public static int pill_standby = 2130771970;
        public static int pill_listening = 2130771968;

        private drawable() {}
    }

    public static final class xml {
        public static int method = 2130837504;

        private xml() {}
    }
}
