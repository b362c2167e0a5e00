package com.telnetec.obiwan.internalptt;

public final class R {
  public static final class raw {
    /**
     * A 16kHz, 16bit audio sample used as a go sound.
     */
    public static final int go__16k_16bit = 2131558405;

    /**
     * A 16kHz, 16bit audio sample used as an incoming tone.
     */
    public static final int incoming__16k_16bit = 2131558406;

    /**
     * A 16kHz, 16bit audio sample used as a nogo sound.
     */
    public static final int nogo__16k_16bit = 2131558407;
  }
}
