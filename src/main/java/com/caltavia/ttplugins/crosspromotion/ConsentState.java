package com.caltavia.ttplugins.crosspromotion;

/**
 * The consent last forwarded to Chartboost, shared by every instance: 1 consent, 0 refusal, -1
 * never forwarded.
 */
public final class ConsentState {

    public static volatile ConsentState instance;

    public int consent = -1;
}
