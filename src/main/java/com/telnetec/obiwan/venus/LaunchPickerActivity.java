/*
 * Shows a layout with two image buttons, each opening a different entry activity: one starts
 * IntroActivity, the other SplashActivity_.
 */
package com.telnetec.obiwan.venus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.login.SplashActivity_;
import com.telnetec.obiwan.venus.intro.IntroActivity;

/**
 * Activity to choose which Activities to launch
 */

public class LaunchPickerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_picker);
        // Both casts assume the views with these ids are ImageViews; if an id is missing from the
        // layout, findViewById gives null and setOnClickListener fails.
        ImageView buttonNew = (ImageView) findViewById(R.id.launch_new);
        ImageView buttonOld = (ImageView) findViewById(R.id.launch_old);
        // Neither listener calls finish, so this picker stays on the back stack and Back from the
        // launched activity returns here.
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LaunchPickerActivity.this, IntroActivity.class);
                startActivity(intent);
            }
        });
        buttonOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LaunchPickerActivity.this, SplashActivity_.class);
                startActivity(intent);
            }
        });
    }
}
