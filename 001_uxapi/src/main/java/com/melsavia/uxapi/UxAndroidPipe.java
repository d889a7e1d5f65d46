/*
 * Represents one endpoint of a claimed interface and runs transfers on it through the shared
 * transfer manager. Asynchronous bulk transfers go prepare, start, completion, release, with
 * completion reported to native code through onTransferComplete. Synchronous bulk transfers copy
 * through a byte array under a per-pipe lock. Endpoint type, direction and halt state are reported
 * in USB descriptor terms, the halt state via standard control requests.
 */
package com.melsavia.uxapi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UxAndroidPipe implements UsbAsyncTransfer.TransferCallback {
    private UsbEndpoint endpoint = null;

    private UsbAsyncTransfer transfers = null;

    /**
     * Per-pipe lock, so synchronous transfers on this endpoint run one at a time while other pipes
     * are not blocked.
     */
    private Lock lock = null;

    @Keep
    UxAndroidPipe(UsbEndpoint ep, UsbAsyncTransfer trans) {
        if ((null == ep) || (null == trans)) {
            throw new IllegalArgumentException();
        }
        endpoint = ep;
        transfers = trans;
        lock = new ReentrantLock();
    }

    public native void CUxAndroidJNIPipe_OnAsyncCompletedTransfer(int transferId, int byteCount, long errorCode);
    @Override
    public void onTransferComplete(Integer transferId, ByteBuffer buffer, long errorCode) {
        // The byte count reported is the buffer's position when the callback runs.
        CUxAndroidJNIPipe_OnAsyncCompletedTransfer(transferId, buffer.position(), errorCode);
    }

    @Keep
    int asyncBulkTransferPrepare() {
        return transfers.prepareTransfer(this, endpoint);
    }
    @Keep
    void asyncBulkTransferRelease(int transferId) {
        transfers.releaseTransfer(transferId);
    }
    @Keep
    public void asyncBulkTransferStart(int transferId, ByteBuffer buffer, long timeoutMs) {
        transfers.startTransfer(transferId, buffer, timeoutMs);
    }

    @Keep
    public void asyncBulkTransferCancelAll(boolean bResetToggle) {
        transfers.cancelTransfers(bResetToggle, endpoint);
    }

    @Keep
    public int syncBulkTransfer(ByteBuffer buffer, int timeoutMs) {
        try {
            if ((null == buffer) || (timeoutMs < 0)) {
                throw new IllegalArgumentException();
            }
            // buffer.get reads capacity bytes from the current position, so the buffer must be at
            // position 0 with limit equal to capacity, or BufferUnderflowException is thrown.
            byte[] theBytes = new byte[buffer.capacity()];
            buffer.get(theBytes);
            int bytesRead = 0;
            // If the lock is not obtained within 10 seconds, no transfer runs and bytesRead stays
            // 0.
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    bytesRead = transfers.bulkTransfer(endpoint, theBytes, timeoutMs);
                } finally {
                    // Make sure to unlock so that we don't cause a deadlock
                    // if an exception is thrown.
                    lock.unlock();
                }
            }
            // A negative count from the transfer is thrown as an error. For example, a 64-byte
            // buffer with 13 bytes transferred gets its first 13 bytes overwritten, is left at
            // position 13, and 13 is returned.
            if ((bytesRead > theBytes.length) || (bytesRead < 0)) {
                    throw new Exception("Invalid byte count r/w!");
            }
            buffer.position(0);
            buffer.put(theBytes, 0, bytesRead);
            return bytesRead;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    @Keep
    public short getEndpointType() {
        try {
            // The returned numbers match the transfer-type codes of a USB endpoint descriptor:
            // control 0, isochronous 1, bulk 2, interrupt 3.
            switch (endpoint.getType()) {
                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                    return 0;
                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                    return 1;
                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                    return 2;
                case UsbConstants.USB_ENDPOINT_XFER_INT:
                    return 3;
                default:
                    throw new Exception("getType() returns unexspected values!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public short getDirection() {
        try {
            int direction = endpoint.getDirection();
            // 128 is 0x80, the direction bit of a USB endpoint address that marks device-to-host.
            if (direction == UsbConstants.USB_DIR_IN) {
                return 128;
            }
            if (direction == UsbConstants.USB_DIR_OUT) {
                return 0;
            }
            throw new Exception("getDirection() returns unexspected values!");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Keep
    public long getMaxTransferSize() {
        return transfers.getMaxTransferSize();
    }

    @Keep
    public boolean getStalledState() {
        // Standard USB GET_STATUS request, with type 0x82 and request 0, to this endpoint's
        // address, reading 2 bytes; bit 0 of the first byte is the halt flag.
        byte[] buf= transfers.controlTransfer((byte)0x82, (byte)0 , (short)0, (short) endpoint.getAddress(), (short)2);
        if ((buf[0] & 1) == 1) {
            return true;
        }
        return false;
    }

    @Keep
    void setStalledState(boolean stall) {
        // Request 3 is SET_FEATURE and 1 is CLEAR_FEATURE, both with feature selector 0, which is
        // ENDPOINT_HALT, and type 0x02 for host-to-device to an endpoint.
        if (stall) {
            // we stall the endpoint
            transfers.controlTransfer((byte)0x02, (byte)0x03 , (short)0, (short) endpoint.getAddress(), (short)0);
        } else {
            // we unstall the endpoint
            transfers.controlTransfer((byte)0x02, (byte)0x01 , (short)0, (short) endpoint.getAddress(), (short)0);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
