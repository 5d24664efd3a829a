/*
 * Hands out a fresh HttpConnector on each call; instances share no state.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

public class TTPHttpConnectorFactory {

    public HttpConnector createHttpConnector() {
        return new HttpConnector();
    }
}
