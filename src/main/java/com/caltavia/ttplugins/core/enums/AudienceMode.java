/*
 * Audience a game declares: mixed or unknown, children, or non-children.
 */
package com.caltavia.ttplugins.core.enums;

public enum AudienceMode {
    MIXED_UNKNOWN,
    CHILDREN,
    NON_CHILDREN
}
