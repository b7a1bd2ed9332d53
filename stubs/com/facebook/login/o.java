// Stand-in for Facebook's LoginResult under its obfuscated name; the results LoginManager hands out are of this class.
package com.facebook.login;

import com.facebook.a_2;

public class o extends LoginResult {
    o(a_2 token) {
        super(token);
    }
}
