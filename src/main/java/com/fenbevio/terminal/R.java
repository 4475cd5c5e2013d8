package com.fenbevio.terminal;

/**
 * Resource identifiers of the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_mark = 0x7f07004f;
        public static int fenbevio_ai = 0x7f07006d;
        public static int home_banner = 0x7f07006e;
        public static int ic_launcher_art = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}
        public static int tubitak_kamu_sm_root = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Terminal = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;
    }
}
