package com.caltavia.ttplugins.core.enums;

/** UA: under age, NE: not in a consent jurisdiction, PA: personalized ads, NPA: non-personalized ads. */
public enum ConsentType {
    UNKNOWN,
    UA,
    NE,
    PA,
    NPA;

    /** The constant of that name, UNKNOWN for null, empty or any other text. */
    public static ConsentType fromString(String value) {
        for (ConsentType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
