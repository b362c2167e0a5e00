package com.telnetec.obiwan.api;

public final class R
{
    public static final class raw
    {
        public static final int cloudsslsha2g3 = 0x7f0d0000;
        public static final int ecc_orionlabs_io_intermediate = 0x7f0d0002;
        public static final int fastly_digicert_chain = 0x7f0d0003;
        public static final int freetlsglobalfastlynet = 0x7f0d0004;
        public static final int rapidssl_023a71 = 0x7f0d000a;
        public static final int rapidssl_rsa_ca_2018 = 0x7f0d000b;
    }
}
