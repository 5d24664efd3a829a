/*
 * Implemented by services that report a version; TTPInterstitialImpl derives its version with
 * TTPUtils.parseServiceVersion.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
