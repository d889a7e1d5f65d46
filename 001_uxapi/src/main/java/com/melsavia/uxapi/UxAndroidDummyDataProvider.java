/*
 * Content provider with no data operations, used only for its startup hook: onCreate stores the
 * application context and creates a process-wide reentrant lock in static fields. Other classes
 * read the context through getAppContext and bracket USB permission requests with tryEnterAppLock
 * and exitAppLock.
 */
package com.melsavia.uxapi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UxAndroidDummyDataProvider extends ContentProvider {
    private static Context appContext = null;

    private static Lock appContextLock = null;

    /**
     * Throws instead of returning null when onCreate has not yet run.
     */
    public static Context getAppContext() {
        try {
            if (null != appContext) {
                return appContext;
            } else {
                throw new Exception("UxAndroidDummyDataProvider> 'ApplicationContext' not set!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The timeout is in milliseconds and may be 0; this returns false when the lock is not free in
     * time, and a negative value throws. The lock is reentrant, so a holder may enter again, and
     * each successful entry needs its own exitAppLock.
     */
    public static boolean tryEnterAppLock(Integer timeOut) {
        try {
            if (null != appContextLock) {
                if (timeOut >= 0) {
                    return appContextLock.tryLock(timeOut, TimeUnit.MILLISECONDS);
                } else {
                    throw new Exception("UxAndroidDummyDataProvider> 'timeOut' must be positive!");
                }
            } else {
                throw new Exception("UxAndroidDummyDataProvider> 'AppContextLock ' are invalid!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public static void exitAppLock() {
        try {
            if (null != appContextLock) {
                // Must be called by the thread holding the lock; otherwise ReentrantLock throws
                // IllegalMonitorStateException.
                appContextLock.unlock();
            } else {
                throw new Exception("UxAndroidDummyDataProvider> 'AppContextLock ' are invalid!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    @Override
    public boolean onCreate() {
        // Created once, so a repeated onCreate keeps the existing lock; false is returned when no
        // application context is available.
        if (null == appContextLock) {
            appContextLock = new ReentrantLock();
        }
        appContext = getContext().getApplicationContext();
        if (null == appContext) {
            return false;
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
