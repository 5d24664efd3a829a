package com.caltavia.ttplugins.core;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131886119;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132082692;
        public static int network_security_config = 2132082694;
    }
}
