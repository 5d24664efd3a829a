/*
 * Lists the failures that TTPErrorCenter.recordErrorCode accepts. It logs the constant's name, so
 * renaming a constant changes the logged text.
 */
package com.caltavia.ttplugins.core.common

enum class TTPErrorCode {
    Monetization_Inter_Load,
    Monetization_Inter_Show,
    Monetization_Inter_Waterfall_Empty,
    Monetization_RV_Load,
    Monetization_RV_Waterfall_Empty,
    Monetization_Backfill_Load,
    MMP_Event_Failed,
    MMP_Session_Tracking_Failed,
    Privacy_Server_Error,
    Privacy_Server_Error_TTID,
    Firebase_Error_Installation_Id
}
