// Stand-in for Facebook's AccessToken under its obfuscated name (a = getCurrentAccessToken): the token of the
// standin.SocialAccount that LoginManager signed in, until logOut.
package com.facebook;

import standin.SocialAccount;

public class a_2 {
    private static a_2 current;
    public final SocialAccount account;

    public a_2(SocialAccount account) {
        this.account = account;
    }

    public static a_2 a() {
        return current;
    }

    public static void setCurrentAccessToken(a_2 token) {
        current = token;
    }
}
