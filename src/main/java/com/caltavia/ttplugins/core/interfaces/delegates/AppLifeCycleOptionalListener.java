package com.caltavia.ttplugins.core.interfaces.delegates;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;

/** A lifecycle listener that overrides only the callbacks it needs. */
public abstract class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener {
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {}

    @Override
    public void onPaused() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onStart(Bundle savedInstanceState) {}

    @Override
    public void onStop() {}

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** True lets the press go on to the host; a listener that consumed it returns false. */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
