/*
 * Groups an executor with the HTTP connector factory; ImpressionSender reads the factory through
 * this object to build a new connector for each request.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final public class ImpressionDispatcher {

    // Fixed pool of three worker threads.
    public final ExecutorService executor;
    public final TTPHttpConnectorFactory connectorFactory;

    public ImpressionDispatcher(TTPHttpConnectorFactory connectorFactory) {
        this.executor = Executors.newFixedThreadPool(3);
        this.connectorFactory = connectorFactory;
    }


}
