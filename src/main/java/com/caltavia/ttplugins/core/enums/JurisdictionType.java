package com.caltavia.ttplugins.core.enums;

public enum JurisdictionType {
    GDPR,
    CCPA,
    NONE;

    /** The constant of that name, NONE for null, empty or any other text. */
    public static JurisdictionType fromString(String value) {
        for (JurisdictionType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return NONE;
    }
}
