package com.telnetec.obiwan.presenters.util;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.telnetec.obiwan.R;

/**
 * Feedback screen: the user writes a message and sends it through an app of their choice. Started
 * as OBZendeskContactActivity_, which binds the views and the send button.
 */
public class OBZendeskContactActivity extends AppCompatActivity {

    protected EditText feedbackMessage;

    protected Button sendButton;

    /**
     * Hands the message to the chosen app and closes this screen.
     */
    protected void sendButtonClick() {
        String title = getString(R.string.left_navigation_menu_feedback);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, feedbackMessage.getText().toString());
        startActivity(Intent.createChooser(intent, title));
        finish();
    }
}
