// Stand-in for the Chartboost SDK 7.x/8.0.x static API (not served by any registry): the logging
// levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    public enum Level { NONE, ALL }

    private CBLogging() {}
}
