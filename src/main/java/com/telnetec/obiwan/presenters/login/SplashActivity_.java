package com.telnetec.obiwan.presenters.login;

import android.os.Bundle;

import com.telnetec.obiwan.R;

/**
 * Generated subclass for SplashActivity. It binds no views; it only sets the layout once the
 * parent's onCreate has run.
 */
public final class SplashActivity_
    extends SplashActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
  }

}
