/*
 * Each MSG constant carries fixed English text, and showMsg displays that text in a short toast,
 * so callers pass a constant, not a string.
 */
package com.telnetec.obiwan.frameworks.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short error messages shown to the user as a toast.
 */
public class MsgUtil {

    public enum MSG {
        ERR_NETWORK("Network problem. Please check your connection and try again."),
        ERR_GENERIC("Something went wrong. Please try again."),
        ERR_USERS_LOAD("Could not load the users. Please try again."),
        ERR_GROUPS_LOAD("Could not load the groups. Please try again.");

        /**
         * Read only by showMsg; the text is hard-coded here rather than taken from string
         * resources.
         */
        private final String text;

        MSG(String text) {
            this.text = text;
        }
    }

    public static void showMsg(Context context, MSG msg) {
        Toast.makeText(context, msg.text, Toast.LENGTH_SHORT).show();
    }
}
