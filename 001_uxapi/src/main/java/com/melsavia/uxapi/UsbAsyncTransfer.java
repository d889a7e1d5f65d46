/*
 * Runs asynchronous USB transfers on an open device connection through reusable request slots,
 * each named by a small integer id, and also offers direct synchronous bulk and control transfers.
 * A caller creates a slot for an endpoint and a callback with prepareTransfer, then queues a
 * buffer on it with startTransfer. A worker thread started by the constructor waits for completed
 * requests, finds each slot through the id stored as the request's client data, and calls the
 * callback under the shared lock before marking the slot idle. The slot map, the lock and the
 * cancelling flag are shared between caller threads and the worker. cancelTransfers cancels queued
 * requests, releaseTransfer closes idle slots, and close does both, stops the worker and closes
 * whatever is left.
 */
package com.melsavia.uxapi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * UsbAsyncTransfer.java
 *
 * The UsbAsyncTransfer class manages asynchronous USB transfer requests
 * on an open device connection and offers synchronous bulk and control transfers.
 */
// -------------------------------------------------------------------------------------------
public class UsbAsyncTransfer implements AutoCloseable
{
    // ---------------------------------------------------------------------------------------
    // Interface
    // ---------------------------------------------------------------------------------------
    public interface TransferCallback
    {
        /*
           Called from Background Thread
        */
        void onTransferComplete(Integer transferId, ByteBuffer byteBuffer, long byteCount);
    }

    // ---------------------------------------------------------------------------------------
    // Class
    // ---------------------------------------------------------------------------------------
    private static class TransferEntry
    {
        /**
         * Bound to one endpoint by prepareTransfer and reused for every startTransfer on this slot
         * until it is closed.
         */
        public UsbRequest request;
        /**
         * Holds the buffer given to startTransfer while the request is queued; null whenever the
         * slot is idle.
         */
        public ByteBuffer buffer;
        public TransferCallback callback;
        /**
         * Set only after a successful queue and cleared by the worker after the callback returns;
         * while true the slot cannot be queued again or released.
         */
        public AtomicBoolean inProgress = new AtomicBoolean(false);
        /**
         * The value the caller passed to startTransfer, handed back unchanged to the callback; it
         * is not measured from the completed request.
         */
        public long         byteCount;

        public TransferEntry(UsbRequest req, TransferCallback cb)
        {
            request = req;
            callback = cb;
            buffer = null;
            byteCount = 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    private class CompletionWorker implements Runnable
    {
        /**
         * Any mismatch throws IllegalArgumentException, which run catches, so an unknown id, an
         * idle slot or an unexpected client data type stops the worker entirely.
         */
        private void handleCompletedRequest(UsbRequest usbRequest)
        {
            if (usbRequest != null)
            {
                Object transferId = usbRequest.getClientData();
                if ((transferId != null) && (transferId instanceof Integer))
                {
                    Integer id = (Integer) transferId;
                    // The lock keeps startTransfer from changing the entry while it is handled;
                    // the callback also runs while it is held.
                    lock.lock();
                    try
                    {
                        if (transfers.containsKey(id))
                        {
                            TransferEntry entry = transfers.get(id);
                            if (entry.inProgress.get())
                            {
                                if (entry.callback != null)
                                {
                                    if (entry.buffer != null)
                                    {
                                        try
                                        {
                                            // inProgress is still true while the callback runs, so
                                            // a callback that calls startTransfer for its own id
                                            // gets "transfer in progress".
                                            entry.callback.onTransferComplete(id, entry.buffer, entry.byteCount);
                                        }
                                        finally
                                        {
                                            // The finally block frees the slot even if the
                                            // callback throws; that exception still reaches run
                                            // and stops the worker.
                                            entry.byteCount = 0;
                                            entry.buffer = null;
                                            entry.inProgress.set(false);
                                        }
                                    }
                                    else
                                    {
                                        throw new IllegalArgumentException("handelCompletedRequest> byteBuffer are invalid!");
                                    }
                                }
                                else
                                {
                                    throw new IllegalArgumentException("handelCompletedRequest> Listener are invalid!");
                                }
                            }
                            else
                            {
                                throw new IllegalArgumentException("handelCompletedRequest> transfer are not in progress!");
                            }
                        }
                        else
                        {
                            throw new IllegalArgumentException("handelCompletedRequest> transferId not found!");
                        }
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
                else
                {
                    throw new IllegalArgumentException("handelCompletedRequest> getClientData() contains an invalid type!");
                }
            }
            else
            {
                throw new IllegalArgumentException("handelCompletedRequest> usbRequest are null!");
            }
        }

        // -----------------------------------------------------------------------------------
        @Override
        public void run()
        {
            // The 100 ms wait bounds how long it takes for running set to false to be seen.
            while (running.get())
            {
                try
                {
                    // requestWait returns whichever request on this connection has completed, not
                    // a particular one.
                    UsbRequest usbRequest = connection.requestWait(requestTimeoutMs);
                    handleCompletedRequest(usbRequest);
                }
                catch (TimeoutException timeoutException)
                {
                    // ignore timeouts, we need these to exit the worker thread
                }
                catch (Exception ex)
                {
                    // After this no more completions are reaped, so slots queued later stay in
                    // progress and cannot be released.
                    UxAndroidException.logErrorViaUxTrace("UxAndroidUSBTransfer::run() catch '" + ex.getMessage() + "'");
                    UxAndroidException.logErrorViaUxTrace("UxAndroidUSBTransfer::run() terminate unexpected!");
                    running.set(false);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------
    private static final Integer requestTimeoutMs = Integer.valueOf(100);
    private UsbDeviceConnection connection = null;
    /**
     * Keyed by transfer id; guarded by lock, except in the waiting step of cancelTransfers.
     */
    private HashMap<Integer, TransferEntry> transfers = null;
    private Lock lock = null;
    /**
     * True for the whole of cancelTransfers, including its wait; prepareTransfer, startTransfer,
     * releaseTransfer and a second cancelTransfers all refuse to run while it is set.
     */
    private AtomicBoolean cancelling = null;
    private AtomicBoolean running = null;
    private Thread worker = null;

    // ---------------------------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------------------------
    UsbAsyncTransfer(UsbDeviceConnection conn)
    {
        // A null connection throws; otherwise the worker starts at once and polls until close.
        if (conn != null)
        {
            connection = conn;
            lock = new ReentrantLock();
            cancelling = new AtomicBoolean(false);
            transfers = new HashMap<Integer, TransferEntry>();
            running = new AtomicBoolean(true);
            worker = new Thread(new CompletionWorker(), "com.melsavia.uxapi.transfer.worker");
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void close()
    {
        if (transfers != null)
        {
            // Cancel first so the worker can complete pending requests and clear inProgress.
            // An entry still in progress afterwards is closed once the worker has stopped.
            cancelTransfers(true, null);
            // The keys are copied because releaseTransfer removes entries from the map during the
            // loop.
            List<Integer> keys = new ArrayList<Integer>(transfers.keySet());
            for (Integer key : keys)
            {
                // release request and all related resources
                if (!transfers.get(key).inProgress.get())
                {
                    // Only idle slots are released here, because releaseTransfer throws for a slot
                    // that is still in progress.
                    releaseTransfer(key);
                }
            }
        }
        // stop worker thread
        if (worker != null)
        {
            if (worker.isAlive())
            {
                // Clearing running lets the loop end after its current requestWait returns or
                // times out; join then waits for that.
                running.set(false);
                worker.interrupt();
                try
                {
                    worker.join();
                }
                catch (InterruptedException interruptedException)
                {
                    throw sneakyThrow(interruptedException);
                }
            }
        }
        worker = null;
        if (transfers != null)
        {
            // Nothing reaps the requests left in progress any more, so they can be closed.
            for (TransferEntry entry : transfers.values())
            {
                // With the worker stopped, requests still marked in progress are closed directly.
                entry.request.close();
            }
            transfers.clear();
        }
    }

    // ---------------------------------------------------------------------------------------
    public void startTransfer(int transferId, ByteBuffer buffer, long byteCount)
    {
        // A null buffer throws before the lock is taken.
        if (buffer != null)
        {
            lock.lock();
            try
            {
                Integer id = Integer.valueOf(transferId);
                if (transfers.containsKey(id))
                {
                    TransferEntry entry = transfers.get(id);
                    if (!entry.inProgress.get())
                    {
                        if (!cancelling.get())
                        {
                            // The entry is updated only after queue succeeds, so a failed queue
                            // leaves the slot idle. The lock is held, so the worker cannot handle
                            // this completion before inProgress is set.
                            if (!entry.request.queue(buffer))
                            {
                                // The checked Exception leaves undeclared through sneakyThrow.
                                throw sneakyThrow(new Exception("asyncStartTransfer> usbRequest.queue() failed!"));
                            }
                            else
                            {
                                entry.buffer = buffer;
                                entry.byteCount = byteCount;
                                entry.inProgress.set(true);
                            }
                        }
                        else
                        {
                            throw new IllegalArgumentException("asyncStartTransfer> transfer cancel in progress!");
                        }
                    }
                    else
                    {
                        throw new IllegalArgumentException("asyncStartTransfer> transfer in progress!");
                    }
                }
                else
                {
                    throw new IllegalArgumentException("asyncStartTransfer> transferId not found!");
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // ---------------------------------------------------------------------------------------
    public void cancelTransfers(boolean waitForCancel, UsbEndpoint endpoint)
    {
        lock.lock();
        try
        {
            if (!cancelling.get())
            {
                cancelling.set(true);
                Collection<TransferEntry> values = transfers.values();
                for (TransferEntry entry : values)
                {
                    // cancel all transfer for specified endpoint or all transfers (endpoint == null)
                    if ((endpoint == null) || (entry.request.getEndpoint().getEndpointNumber() == endpoint.getEndpointNumber()))
                    {
                        if (entry.inProgress.get())
                        {
                            // A failed cancel is only logged; the slot stays in progress until the
                            // worker reaps it.
                            if (!entry.request.cancel())
                            {
                                UxAndroidException.logErrorViaUxTrace("asyncCancelAllTransfers> usbRequest.cancel() failed!");
                            }
                        }
                    }
                }
            }
            else
            {
                // A concurrent call throws here, and because it returns before the reset at the
                // end, the running call's flag is left as it was.
                throw new IllegalArgumentException("asyncStartTransfer> transfer cancel in progress!");
            }
        }
        finally
        {
            lock.unlock();
        }
        // The wait runs outside the lock so the worker can take it and finish the cancelled
        // requests. The map is not resized meanwhile, because prepare and release refuse while
        // cancelling is set.
        if (waitForCancel)
        {
            Thread.yield();
            Collection<TransferEntry> values = transfers.values();
            for (TransferEntry entry : values)
            {
                // give the worker thread a short time if a related transfer is still in progress
                if ((endpoint == null) || (entry.request.getEndpoint().getEndpointNumber() == endpoint.getEndpointNumber()))
                {
                    if (entry.inProgress.get())
                    {
                        try
                        {
                            // At most one 10 ms sleep, for the first matching slot still in
                            // progress; the loop then breaks, so completion is not guaranteed on
                            // return.
                            Thread.sleep(10);
                        }
                        catch (InterruptedException interruptedException)
                        {
                            // stop waiting
                        }
                        break;
                    }
                }
            }
        }
        // Cleared only after the wait, so new transfers stay blocked until the cancelled ones have
        // had their chance to complete.
        cancelling.set(false);
    }

    // ---------------------------------------------------------------------------------------
    public int prepareTransfer(TransferCallback callback, UsbEndpoint endpoint)
    {
        if ((callback != null) && (endpoint != null))
        {
            lock.lock();
            try
            {
                // The map would need Integer.MAX_VALUE entries before the error below is thrown.
                if (transfers.size() != Integer.MAX_VALUE)
                {
                    if (!cancelling.get())
                    {
                        // A fresh UsbRequest is made per slot; if initialize fails, no entry is
                        // added and an unchecked exception is thrown.
                        TransferEntry entry = new TransferEntry(new UsbRequest(), callback);
                        if (entry.request.initialize(connection, endpoint))
                        {
                            // use the lowest free transfer id
                            Integer transferId = Integer.valueOf(0);
                            do
                            {
                                if (!transfers.containsKey(transferId))
                                {
                                    break;
                                }
                                transferId = transferId.intValue() + 1;
                            } while (true);
                            // The worker uses this client data to find the entry again when the
                            // request completes.
                            entry.request.setClientData(transferId);
                            transfers.put(transferId, entry);
                            return transferId;
                        }
                        else
                        {
                            throw sneakyThrow(new Exception("asyncPrepareTransfer> usbRequest.initialize() failed!"));
                        }
                    }
                    else
                    {
                        throw new IllegalArgumentException("asyncPrepareTransfer> transfer cancel in progress!");
                    }
                }
                else
                {
                    throw new OutOfMemoryError("asyncPrepareTransfer> maximum transfer count reached!");
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // ---------------------------------------------------------------------------------------
    public void releaseTransfer(int transferId)
    {
        lock.lock();
        try
        {
            Integer id = Integer.valueOf(transferId);
            if (transfers.containsKey(id))
            {
                TransferEntry entry = transfers.get(id);
                // Only an idle slot, outside any cancel, may be closed and removed; otherwise it
                // throws and the slot stays as it is.
                if (!entry.inProgress.get())
                {
                    if (!cancelling.get())
                    {
                        entry.request.close();
                        transfers.remove(id);
                    }
                    else
                    {
                        throw new IllegalArgumentException("asyncStartTransfer> transfer cancel in progress!");
                    }
                }
                else
                {
                    throw new IllegalArgumentException("asyncStartTransfer> transfer in progress!");
                }
            }
            else
            {
                throw new IllegalArgumentException("asyncStartTransfer> transferId not found!");
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    // ---------------------------------------------------------------------------------------
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int timeoutMs)
    {
        // Only bulk endpoints are accepted. The whole array length is transferred, and the
        // connection's result is returned unchanged: a byte count, or a negative value on failure.
        if ((endpoint != null) && (buffer != null) && (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK))
        {
            return connection.bulkTransfer(endpoint, buffer, buffer.length, timeoutMs);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    // ---------------------------------------------------------------------------------------
    public byte[] controlTransfer(byte requestType, byte request, short value, short index, short length)
    {
        // Synchronizing on this serializes control transfers with each other only; they do not use
        // the slot lock.
        synchronized(this)
        {
            // A length of 0 gives an empty buffer, and the transfer must then return 0 to succeed.
            if (length >= 0)
            {
                byte[] buffer = new byte[length];
                // The timeout is fixed at 1000 ms.
                int count = connection.controlTransfer(requestType, request, value, index, buffer, length, 1000);
                // Any short or failed result throws; for example, asking for 18 bytes and getting
                // 12, or getting a negative value, raises the exception below.
                if (count == length)
                {
                    return buffer;
                }
                else
                {
                    throw sneakyThrow(new Exception("syncStdUSBDeviceRequest> unexpected result byte count!"));
                }
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    public int getMaxTransferSize()
    {
        // Below Android P the limit is 16384 bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return 16384;
        }
        else
        {
            // 4MB buffer size
            return (int)(4096 * Math.pow(2, 10));
        }
    }

    // ---------------------------------------------------------------------------------------
    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so checked exceptions pass through
        // undeclared. The RuntimeException return type lets callers write "throw sneakyThrow(...)"
        // so the compiler treats that branch as ending there.
        throw (T) thrown;
    }
}
