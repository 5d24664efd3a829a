package com.caltavia.ttplugins.banners.providers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes the moves on the house-ads WebView, so the page does not scroll; taps reach its links.
 */
public final class TouchConsumer implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
