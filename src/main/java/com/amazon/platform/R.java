package com.amazon.platform;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837510;
        public static final int geo_branding_watermark = 2130837504;
        public static final int geo_branding_watermark_sat = 2130837505;
        public static final int geo_compass_arrow = 2130837506;
        public static final int geo_compass_base = 2130837507;
        public static final int geo_current_position = 2130837508;
        public static final int geo_loading_tile = 2130837509;
    }

    public static final class layout {
        public static final int apwebviewlayout = 2130903040;
    }

    public static final class anim {
        public static final int delay_fade_anim = 2130968576;
    }

    public static final class attr {
    }

    public static final class id {
        public static final int apimageview = 2131099651;
        public static final int apparentlayout = 2131099649;
        public static final int apspinner_progressbar = 2131099648;
        public static final int approgressbar = 2131099652;
        public static final int apwebview = 2131099650;
    }

    public static final class style {
        public static final int fullscreen = 2131165184;
    }

    public static final class string {
        public static final int git_head = 2131034112;
        public static final int git_maps_head = 2131034113;
        public static final int ppi_param = 2131034114;
    }
}
