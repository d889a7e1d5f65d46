/*
 * Shadows UsbDeviceConnection as a loopback device. OUT bytes go into one FIFO that feeds sync IN
 * reads and pending IN requests in order. Halt is kept per endpoint address, and requestWait takes
 * finished requests from a blocking queue.
 */
package com.melsavia.uxapi.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the USB device: a loopback bulk device behind a {@link UsbDeviceConnection}, as a
 * Robolectric shadow given through {@code @Config(shadows = ...)}. Bytes sent OUT go into the
 * device's FIFO and come back IN in the same order; endpoints answer the standard halt requests.
 * Queued {@link UsbRequest}s run through {@link LoopbackUsbRequest}. Once the device has left the
 * {@link UsbManager}'s list it is unplugged: as with the kernel, a queued request is then neither
 * cancelled nor reaped.
 */
@Implements(UsbDeviceConnection.class)
public class LoopbackUsbDeviceConnection {
    private static final int ENDPOINT_HALT = 0;

    // All guarded by this, but completed, which requestWait polls without the monitor.
    private final ArrayDeque<Byte> fifo = new ArrayDeque<>();
    private final Set<Integer> haltedEndpoints = new HashSet<>();
    private final Set<UsbInterface> claimedInterfaces = new HashSet<>();
    private final Map<UsbRequest, ByteBuffer> pendingInRequests = new LinkedHashMap<>();
    private final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    protected synchronized boolean claimInterface(UsbInterface intf, boolean force) {
        claimedInterfaces.add(intf);
        return true;
    }

    @Implementation
    protected synchronized boolean releaseInterface(UsbInterface intf) {
        return claimedInterfaces.remove(intf);
    }

    @Implementation
    protected synchronized void close() {
        claimedInterfaces.clear();
        pendingInRequests.clear();
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; i < length; i++) {
                fifo.add(buffer[i]);
            }
            completePendingInRequests();
            return length;
        }
        int count = 0;
        while ((count < length) && !fifo.isEmpty()) {
            buffer[count++] = fifo.poll();
        }
        return count;
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        // The request type arrives sign-extended from a byte.
        int type = requestType & 0xFF;
        int endpointAddress = index & 0xFF;
        if ((type == 0x82) && (request == 0) && (length == 2)) {
            // GET_STATUS of an endpoint: bit 0 is the halt.
            buffer[0] = (byte) (haltedEndpoints.contains(endpointAddress) ? 1 : 0);
            buffer[1] = 0;
            return 2;
        }
        if ((type == 0x02) && (value == ENDPOINT_HALT) && (request == 3)) {
            haltedEndpoints.add(endpointAddress);
            return 0;
        }
        if ((type == 0x02) && (value == ENDPOINT_HALT) && (request == 1)) {
            haltedEndpoints.remove(endpointAddress);
            return 0;
        }
        return -1;
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        if (unplugged()) {
            return null;
        }
        try {
            UsbRequest request = completed.poll(timeout, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new TimeoutException();
    }

    synchronized boolean queue(UsbRequest request, UsbEndpoint endpoint, ByteBuffer buffer) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            while (buffer.hasRemaining()) {
                fifo.add(buffer.get());
            }
            completed.add(request);
        } else {
            pendingInRequests.put(request, buffer);
        }
        completePendingInRequests();
        return true;
    }

    synchronized boolean cancel(UsbRequest request) {
        if (unplugged() || (pendingInRequests.remove(request) == null)) {
            return false;
        }
        completed.add(request);
        return true;
    }

    private boolean unplugged() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return !RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)
                .getDeviceList().containsKey(device.getDeviceName());
    }

    private void completePendingInRequests() {
        Iterator<Map.Entry<UsbRequest, ByteBuffer>> pending = pendingInRequests.entrySet().iterator();
        while (!fifo.isEmpty() && pending.hasNext()) {
            Map.Entry<UsbRequest, ByteBuffer> next = pending.next();
            ByteBuffer buffer = next.getValue();
            while (buffer.hasRemaining() && !fifo.isEmpty()) {
                buffer.put(fifo.poll());
            }
            pending.remove();
            completed.add(next.getKey());
        }
    }
}
