package com.calnonor.calculator;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        public static int splash_background = 2131034194;
        public static int status_bar = 2131034195;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_splash_icon = 2131165280;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int Theme_CalnoNorCalculator = 2131624209;
        public static int Theme_CalnoNorCalculator_Splash = 2131624210;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int network_security_config = 2131755009;
        private xml() {}
    }
}
