package com.telnetec.obiwan.presenters.login;

import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInWithEmailAndPasswordOpensTheMainScreen() {
        String email = AppRun.createAccount("Ann Lee", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        assertNotNull(TelneTec.getToken());
    }
}
