/*
 * Hands each queue and cancel to the connection's LoopbackUsbDeviceConnection shadow, set by
 * initialize.
 */
package com.melsavia.uxapi.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB device, its part for asynchronous requests: a Robolectric shadow of
 * {@link UsbRequest} that queues on the {@link LoopbackUsbDeviceConnection} it was initialized
 * with. An OUT request completes at once; an IN request completes when FIFO data arrives or when
 * it is cancelled.
 */
@Implements(UsbRequest.class)
public class LoopbackUsbRequest {
    @RealObject
    private UsbRequest realRequest;

    private LoopbackUsbDeviceConnection device;

    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.device = Shadow.extract(connection);
        this.endpoint = endpoint;
        // Never fails here, unlike Android's initialize.
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return device.queue(realRequest, endpoint, buffer);
    }

    @Implementation
    protected boolean cancel() {
        return device.cancel(realRequest);
    }

    @Implementation
    protected void close() {
        device = null;
        endpoint = null;
    }
}
