package com.caltavia.ttplugins.elephant;

public final class R
{
    private R() {}

    public static final class string
    {
        public static int app_name = 2131886119;

        private string() {}
    }
}
