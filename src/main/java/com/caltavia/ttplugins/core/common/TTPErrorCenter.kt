package com.caltavia.ttplugins.core.common

import android.util.Log

/** Records the errors the services report; here they go to the log. */
class TTPErrorCenter private constructor() {

    fun recordErrorCode(code: TTPErrorCode) {
        Log.e(TAG, code.name)
    }

    companion object {
        const val TAG = "TTPErrorCenter"
        private val instance = TTPErrorCenter()

        @JvmStatic
        fun sharedInstance(): TTPErrorCenter = instance
    }
}
