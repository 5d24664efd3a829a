/*
 * Returns the text used in logs for a banner state number from 1 to 5. Any other number, including
 * 0 or a negative one, gives UNKNOWN rather than an error.
 */
package com.caltavia.ttplugins.banners;

/**
 * Log names of the BannerStateMachine states.
 */
public final class BannerStateNames {

    public static String nameOf(int state) {
        switch (state) {
            case 1: return "DISABLED";
            case 2: return "SHOWN";
            case 3: return "PAUSED";
            case 4: return "HIDDEN";
            case 5: return "PAUSED_HIDDEN";
            default: return "UNKNOWN";
        }
    }
}
