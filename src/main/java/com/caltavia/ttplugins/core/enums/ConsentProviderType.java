/*
 * Selects one of two consent providers, named UMP and TTP.
 */
package com.caltavia.ttplugins.core.enums;

public enum ConsentProviderType {
    UMP,
    TTP
}
