package com.telnetec.obiwan.internalptt;

import com.telnetec.obiwan.host.HostTelneTec;

import org.robolectric.shadows.ShadowBuild;

/** The app started on a Sonim phone with a hardware PTT key (the model is set before the app starts). */
public class SonimPhone extends HostTelneTec {
    @Override
    public void onCreate() {
        ShadowBuild.setModel("XP8800");
        super.onCreate();
    }
}
