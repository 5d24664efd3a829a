/*
 * Cross-promotion service: a readiness check, then a show at a named location.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CrossPromotion {
    boolean show(String location);

    boolean isReady();
}
