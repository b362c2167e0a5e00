/*
 * Click handlers for a help dialog. Each builds an implicit intent from the clicked view's
 * context: viewing a troubleshooting URL, opening the dialer with a number, or composing an email
 * with a fixed recipient and subject.
 */
package com.telnetec.obiwan.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telnetec.obiwan.R;

public class HelpDialogActionHandlers {

    public HelpDialogActionHandlers() {}

    public void onlineHelp(View view) {
        Context context = view.getContext();
        Intent browserIntent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.troubleshooting_url)));
        // Starting only when some activity resolves the intent avoids ActivityNotFoundException;
        // with no match the click does nothing.
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        }
    }

    public void callUs(View view) {
        Context context = view.getContext();
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse(context.getString(R.string.obiwan_phone_number)));
        if (phoneIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(phoneIntent);
        }
    }

    public void emailUs(View view) {
        Context context = view.getContext();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits resolution to email apps; recipient and
        // subject travel as extras.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Trouble with Pairing");
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        }
    }

}
