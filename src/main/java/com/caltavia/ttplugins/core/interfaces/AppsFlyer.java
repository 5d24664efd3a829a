/*
 * AppsFlyer service: logs named events with value maps and forgets the user.
 */
package com.caltavia.ttplugins.core.interfaces;

import java.util.Map;

public interface AppsFlyer {
    void forgetUser();

    void logEvent(String eventName, Map<String, Object> values);
}
