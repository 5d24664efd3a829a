package com.caltavia.ttplugins.appsflyer;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f120027;

        public static int facebook_application_id = 0x7f1200fb;

        private string() {}
    }
}
