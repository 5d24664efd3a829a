/*
 * Carries one paid event's revenue, currency and precision, fixed at construction, plus an ad unit
 * id set afterwards.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Impression-level revenue of one paid event; revenue is in the currency's units, not micros. */
public class TTPILRDData {
    private final float revenue;
    private final String currency;
    /**
     * Passed through as given; this class doesn't interpret its value.
     */
    private final int precision;
    /**
     * Not final: it stays null until setAdUnitId is called.
     */
    private String adUnitId;

    public TTPILRDData(float revenue, String currency, int precision) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
    }

    public float getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public int getPrecision() {
        return precision;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
