package com.caltavia.ttplugins.adsmanager;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f120027;

        public static int admob_app_id = 0x7f120025;

        private string() {}
    }
}
