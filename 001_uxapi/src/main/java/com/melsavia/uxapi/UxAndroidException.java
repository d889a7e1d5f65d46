/*
 * Checked exception carrying a numeric status alongside its message, plus a static native method
 * taking a text string.
 */
package com.melsavia.uxapi;

import androidx.annotation.Keep;

public class UxAndroidException extends Exception {
    private long uxStatus;
    UxAndroidException(String message, long uxStatus) {
        super(message);
        this.uxStatus = uxStatus;
    }

    @Keep
    public long getUXSTATUS() {
        return uxStatus;
    }

    public static native void logErrorViaUxTrace(String text);
}
