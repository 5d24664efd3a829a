/*
 * Holds the shared DownloadStatus result: succeeded, failed, or the file was already present.
 */
package com.caltavia.ttplugins.core.common;

public final class TTPEnums {
    private TTPEnums() {}

    public enum DownloadStatus {
        SUCCEEDED,
        FAILED,
        ALREADY_EXISTS
    }
}
