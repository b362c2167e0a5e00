package com.telnetec.obiwan.core;

/**
 * Login request body. The e-mail is sent as the uid, the same key UserCreate and ForgotPassword
 * use. Both values are fixed at construction.
 */
public class UserAuth {

    private String uid;
    private String password;

    public UserAuth(String email, String password) {
        this.uid = email;
        this.password = password;
    }
}
