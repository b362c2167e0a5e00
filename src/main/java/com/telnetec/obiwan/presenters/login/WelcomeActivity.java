/*
 * The Welcome screen shows the app version, links to a purchase URL, and offers two paths:
 * starting account setup or going to login.
 */
package com.telnetec.obiwan.presenters.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;

public class WelcomeActivity extends TelneTecActivity {

    protected LinearLayout mExploreContainer;

    protected TextView mBuild;
    
    protected Button mLoginBtn;
    
    protected Button mSetupBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    public void afterViews() {
    	mBuild.setText(Util.getAppVersionName());
    	
    	// The tapped container is dimmed to 0.3 alpha as feedback, and onResume restores it to
    	// full opacity when the user returns from the browser.
    	mExploreContainer.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(final View v) 
            {
                try {
                    String purchaseUrl = getResources().getString(R.string.url_purchase);
                    mExploreContainer.setAlpha(0.3f);
                    openUrl(purchaseUrl);
                } catch (Exception e) {
                	OBLog.e(WelcomeActivity.class, "Can't open URL");
                }
            }
        });
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The check guards the resume that can run before the views have been assigned.
    	if (mExploreContainer != null) {
    		mExploreContainer.setAlpha(1.0f);
    	}
    }



    protected void setupButtonClicked() {
        // Setup opens at the first account-creation page. This screen is not finished, so Back
        // returns here.
        Intent intent = SetupFlowEscapement.VOYAGER_SETUP_PAGE.PAGE_USER_CREATE_ACCOUNT_PART_1.attachToIntent(new Intent(this, SetupActivity.class));
        startActivity(intent);
    }
    
    protected void loginButtonClicked() {
    	// Send to Login Screen
        Intent loginIntent = new Intent(this, LoginActivity_.class);
        startActivity(loginIntent);
        // Finishing this screen means Back from Login does not return to Welcome.
        finish();
    }
        
}
