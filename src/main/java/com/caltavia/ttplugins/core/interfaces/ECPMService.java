/*
 * Gives the eCPM for one TTPMonetizationType, as a double.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMonetizationType;

public interface ECPMService {
    double getECPM(TTPMonetizationType monetizationType);
}
