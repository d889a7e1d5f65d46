/*
 * Shadows both native methods: transfer completions are printed and queued for awaitCompletion,
 * trace lines only printed.
 */
package com.melsavia.uxapi.stubs;

import com.melsavia.uxapi.UxAndroidException;
import com.melsavia.uxapi.UxAndroidPipe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native side of the API, which implements the library's two native methods:
 * Robolectric shadows that print each async completion and each error trace line, and keep the
 * completions where a caller can wait for them.
 */
public final class NativeUxApi {
    public record Completion(int transferId, int byteCount, long errorCode) {
    }

    /**
     * Shared by all instances and never cleared here.
     */
    private static final LinkedBlockingQueue<Completion> completions = new LinkedBlockingQueue<>();

    private NativeUxApi() {
    }

    /** The next completion, or null when none arrives within the timeout. */
    public static Completion awaitCompletion(long timeoutMs) throws InterruptedException {
        return completions.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implements(UxAndroidPipe.class)
    public static class Pipe {
        @Implementation
        protected void CUxAndroidJNIPipe_OnAsyncCompletedTransfer(int transferId, int byteCount, long errorCode) {
            Completion completion = new Completion(transferId, byteCount, errorCode);
            System.out.println("native> completed " + completion);
            completions.add(completion);
        }
    }

    @Implements(UxAndroidException.class)
    public static class Trace {
        @Implementation
        protected static void logErrorViaUxTrace(String text) {
            System.out.println("native> trace " + text);
        }
    }
}
