/*
 * Wraps one claimed USB interface, exposing its descriptor fields as shorts and creating a pipe
 * per endpoint index, each pipe sharing the device's transfer manager.
 */
package com.melsavia.uxapi;

import android.hardware.usb.UsbInterface;

import androidx.annotation.Keep;

public class UxAndroidInterface {
    private UsbInterface usbInterface = null;

    private UsbAsyncTransfer transfers = null;

    @Keep
    UxAndroidInterface(UsbInterface intf, UsbAsyncTransfer trans) {
        if ((null == intf) || (null == trans)) {
            throw new IllegalArgumentException();
        }

        usbInterface = intf;
        transfers = trans;
    }

    @Keep
    public short getNumberOfEndpoints() {
        return (short) usbInterface.getEndpointCount();
    }

    @Keep
    public UxAndroidPipe createEndpoint(short idx) {
        // Valid indices run from 0 to the endpoint count minus 1; negative and larger values throw
        // before getEndpoint is reached.
        if ((idx < 0) || (idx >= getNumberOfEndpoints())) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return new UxAndroidPipe(usbInterface.getEndpoint(idx), transfers);
    }

    @Keep
    public short getInterfaceNumber() {
        // getId returns the interface number from the descriptor, so alternate settings of one
        // interface report the same value.
        return (short)usbInterface.getId();
    }

    @Keep
    public short getAlternateSetting() {
        return (short)usbInterface.getAlternateSetting();
    }

    @Keep
    public short getInterfaceClass() {
        return (short)usbInterface.getInterfaceClass();
    }

    @Keep
    public short getInterfaceSubClass() {
        return (short)usbInterface.getInterfaceSubclass();
    }

    @Keep
    public short getInterfaceProtocol() {
        return (short)usbInterface.getInterfaceProtocol();
    }
}
