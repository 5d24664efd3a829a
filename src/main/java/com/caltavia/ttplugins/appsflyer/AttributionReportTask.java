/*
 * Timer task for one attribution report attempt. It counts the attempt on the shared impl, then
 * reports at once if the analytics service is set, or schedules another attempt otherwise.
 */
package com.caltavia.ttplugins.appsflyer;

import java.util.Map;
import java.util.TimerTask;

public final class AttributionReportTask extends TimerTask {
    public final TTPAppsFlyerImpl impl;
    public final Map<String, Object> attributes;

    public void run() {
        // Once the counter reaches 5 a run does nothing, which ends the rescheduling chain.
        if (impl.mReportAttrAttempts < 5) {
            impl.mReportAttrAttempts += 1;
            if (impl.mAnalytics != null) {
                impl.reportAttributionEvent(attributes);
            }
            else
                impl.scheduleAttributionReport(attributes);
        }
    }

    public AttributionReportTask(TTPAppsFlyerImpl appsFlyerImpl, Map<String, Object> attributes) {
        impl = appsFlyerImpl;
        this.attributes = attributes;
    }
}
