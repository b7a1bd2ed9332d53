// Stand-in for Facebook's LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Carries only the token, no granted or denied permissions.
 */
public class LoginResult {
    private final AccessToken token;

    LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token;
    }
}
