package com.melsavia.uxapi;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int melsavia_usb_device_filter = 0;
    }
}
