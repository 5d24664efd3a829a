package com.caltavia.ttplugins.core.interfaces;

public interface AppsFlyer {
    void forgetUser();
}
