// Stand-in for Facebook's AccessToken: the token of the standin.SocialAccount that LoginManager signed in, until logOut.
package com.facebook;

import standin.SocialAccount;

public class AccessToken {
    private static AccessToken current;
    public final SocialAccount account;

    public AccessToken(SocialAccount account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
