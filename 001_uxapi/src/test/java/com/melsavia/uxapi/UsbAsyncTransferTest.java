/*
 * Drives async bulk transfers on the loopback pipes and reads each finished one from
 * NativeUxApi.awaitCompletion as transfer id, byte count and a third value. An id comes from
 * prepare, is passed to start and is freed by release. The checks cover the data path, refusal of
 * a busy or unknown id, cancel, id reuse, and closing an unplugged device that still has a
 * transfer queued.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;

import com.melsavia.uxapi.stubs.NativeUxApi;
import com.melsavia.uxapi.stubs.NativeUxApi.Completion;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Async bulk transfers, each completion reported to the native side. */
public class UsbAsyncTransferTest extends LoopbackDeviceFixture {
    private UxAndroidPipe in;
    private UxAndroidPipe out;

    @Before
    public void openPipes() throws InterruptedException {
        UxAndroidPipe[] pipes = openLoopbackPipes();
        in = pipes[0];
        out = pipes[1];
        // awaitCompletion(0) returns null once nothing is queued, which ends the loop.
        while (NativeUxApi.awaitCompletion(0) != null) {
            // drop completions left by earlier tests
        }
    }

    @Test
    public void inTransferCompletesWithTheBytesOfAnOutTransfer() throws InterruptedException {
        int inId = in.asyncBulkTransferPrepare();
        int outId = out.asyncBulkTransferPrepare();
        ByteBuffer received = ByteBuffer.allocate(64);
        byte[] sent = {9, 8, 7};

        // The IN request is queued first and waits. The OUT start puts 3 bytes in the loopback
        // FIFO and completes at once, and those bytes then fill the waiting IN buffer, so both
        // finish with a count of 3.
        in.asyncBulkTransferStart(inId, received, 500);
        out.asyncBulkTransferStart(outId, ByteBuffer.wrap(sent), 500);

        // Completions may arrive in either order, so they are collected by id before the
        // comparison.
        Map<Integer, Integer> byteCounts = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            Completion completion = NativeUxApi.awaitCompletion(5000);
            byteCounts.put(completion.transferId(), completion.byteCount());
        }
        assertEquals(Map.of(inId, 3, outId, 3), byteCounts);
        assertArrayEquals(sent, Arrays.copyOf(received.array(), 3));
    }

    @Test
    public void startRefusesATransferInProgressAndAnUnknownId() {
        int inId = in.asyncBulkTransferPrepare();
        // With no OUT data this IN transfer stays pending, so a second start of the same id is
        // refused as in progress.
        in.asyncBulkTransferStart(inId, ByteBuffer.allocate(8), 500);

        assertThrows(IllegalArgumentException.class,
                () -> in.asyncBulkTransferStart(inId, ByteBuffer.allocate(8), 500));
        // inId + 1 was never prepared.
        assertThrows(IllegalArgumentException.class,
                () -> in.asyncBulkTransferStart(inId + 1, ByteBuffer.allocate(8), 500));
    }

    @Test
    public void cancelCompletesAPendingTransfer() throws InterruptedException {
        int inId = in.asyncBulkTransferPrepare();
        in.asyncBulkTransferStart(inId, ByteBuffer.allocate(8), 500);

        // Cancelling completes the pending request with 0 bytes, and the id can then be released.
        in.asyncBulkTransferCancelAll(true);

        assertEquals(new Completion(inId, 0, 500), NativeUxApi.awaitCompletion(5000));
        in.asyncBulkTransferRelease(inId);
    }

    @Test
    public void aReleasedIdIsTheNextOneHandedOut() {
        // Ids are shared across pipes and count up 0, 1, 2 whichever pipe asks. A released id is
        // handed out again before any new one.
        assertEquals(0, in.asyncBulkTransferPrepare());
        assertEquals(1, out.asyncBulkTransferPrepare());
        assertEquals(2, in.asyncBulkTransferPrepare());

        out.asyncBulkTransferRelease(1);
        assertEquals(1, in.asyncBulkTransferPrepare());
    }

    @Test
    public void closeReleasesAnUnpluggedDeviceWithATransferInProgress() {
        // The fixture already opened PATH before this test, so this device uses another path.
        String path = "/dev/bus/usb/001/003";
        UsbDevice unplugged = attachLoopback(path, false);
        UxAndroidDevice device = open(path);
        UxAndroidPipe pipe = device.createInterface(0).createEndpoint((short) 0);
        // This IN transfer has no data and stays pending. The device is then removed from the
        // UsbManager, which the loopback shadow treats as unplugged, so the request can be neither
        // cancelled nor reaped.
        pipe.asyncBulkTransferStart(pipe.asyncBulkTransferPrepare(), ByteBuffer.allocate(8), 500);
        shadowOf(usbManager).removeUsbDevice(unplugged);

        // close must still return and release every interface despite the stuck request.
        device.close();
        assertEquals(0, device.getNumberOfInterfaces());
    }
}
