/*
 * Names the two mediation choices, MAX and ADMOB.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    MAX,
    ADMOB
}
