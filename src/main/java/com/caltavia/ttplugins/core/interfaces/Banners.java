/*
 * Banner service: shows, hides and reports the current ad height.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Banners {
    boolean show();

    boolean hide();

    int getAdHeight();
}
