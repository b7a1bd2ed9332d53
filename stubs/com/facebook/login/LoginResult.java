// Stand-in for Facebook's LoginResult (a = getAccessToken).
package com.facebook.login;

import com.facebook.a_2;

public class LoginResult {
    private final a_2 token;

    LoginResult(a_2 token) {
        this.token = token;
    }

    public a_2 a() {
        return token;
    }
}
