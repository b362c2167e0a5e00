package com.telnetec.obiwan.bluetooth;

@SuppressWarnings("CheckStyle")
public final class R {
    public static final class raw {
        public static final int orion_gatt_spec = 2131558409;
    }
}
