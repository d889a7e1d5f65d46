/*
 * Opens one USB device by its device path and claims every interface on it for exclusive use. The
 * constructor rescans attached devices and finds the match, then obtains permission, possibly
 * blocking on the user dialog. It opens a connection, claims each interface in order, and creates
 * one transfer manager that is shared with every interface and pipe it hands out. close releases
 * in reverse: the transfer manager first, then interfaces last to first, then the connection.
 */
package com.melsavia.uxapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import java.util.ArrayList;

public class UxAndroidDevice implements AutoCloseable {
    private UsbDevice usbDevice = null;

    private UsbDeviceConnection connection = null;

    private UsbAsyncTransfer transfers = null;

    private ArrayList<UsbInterface> interfaces = new ArrayList<>();

    @Keep
    UxAndroidDevice(String fullDevicePath) {
        if (null == fullDevicePath) {
            throw new IllegalArgumentException();
        }
        try {
            // On any failure close() releases whatever was already acquired before the exception
            // propagates.
            claimDevice(fullDevicePath);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void claimDevice(String fullDevicePath) {
        try {
            Context context = UxAndroidDummyDataProvider.getAppContext();

            Object serviceobj = context.getSystemService(Context.USB_SERVICE);
            if (null == serviceobj) {
                throw new Exception("UxAndroidDevice> Can't find USB_SERVICE!");
            }

            UsbManager usbManager = (UsbManager) serviceobj;
            UxAndroidEnumerator uxAndroidUsbEnumerator = new UxAndroidEnumerator();
            // Rescan first, so findDevice searches the current device list; it throws if the path
            // is absent.
            uxAndroidUsbEnumerator.ReScanForUSBDevices();
            usbDevice = uxAndroidUsbEnumerator.findDevice(fullDevicePath);
            if (!UsbPermissionRequester.requestPermission(context, usbManager, usbDevice)) {
                throw new UxAndroidException("UxAndroidDevice> We have not enough rights for the UsbDevice!", 3791650848L);
            }
            connection = usbManager.openDevice(usbDevice);
            if (null == connection) {
                throw new Exception("UxAndroidDevice> Can't open UsbDevice!");
            }
            for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                UsbInterface intf = usbDevice.getInterface(i);
                // The force flag detaches any kernel driver bound to the interface; an interface
                // is recorded only after it is claimed, so close releases only claimed ones.
                if (!connection.claimInterface(intf, true)) {
                    throw new Exception("UxAndroidDevice> Can't claim UsbInterface, index: " + i + "!");
                }
                interfaces.add(intf);
            }
            transfers = new UsbAsyncTransfer(connection);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    @Keep
    public void close() {
        // Transfers stop before interfaces are released and the connection is closed; nulling the
        // fields makes a second close a no-op.
        if (null != transfers) {
            transfers.close();
        }
        transfers = null;
        if (null != connection) {
            for (int i = interfaces.size() - 1; i >= 0; i--) {
                connection.releaseInterface(interfaces.get(i));
                interfaces.remove(i);
            }
            connection.close();
        }
        connection = null;
    }

    @Keep
    public int getNumberOfInterfaces() {
        return interfaces.size();
    }

    @Keep
    public UxAndroidInterface createInterface(int idx) {
        // Valid indices run from 0 to getNumberOfInterfaces() minus 1; each call builds a new
        // wrapper over the same shared transfers object.
        if ((idx < 0) || (idx >= interfaces.size())) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return new UxAndroidInterface(interfaces.get(idx), transfers);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
