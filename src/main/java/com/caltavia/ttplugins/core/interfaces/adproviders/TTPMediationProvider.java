/*
 * Contract for starting ad mediation, which reports through the nested listener whether it
 * initialized, and for passing the child-directed, isUA and test-device settings.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    void initializeMediation(TTPMediationProviderListener listener);

    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);

    interface TTPMediationProviderListener {
        void onInit(boolean initialized);
    }
}
