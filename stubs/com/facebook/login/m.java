// Stand-in for Facebook's LoginManager under its obfuscated name; a(e, g) = registerCallback. The same instance as
// LoginManager.a(), so both spellings share the registered callback.
package com.facebook.login;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.e;
import com.facebook.g;
import com.facebook.i;

public class m extends LoginManager {
    m() {
    }

    public static m a() {
        return (m) LoginManager.a();
    }

    public void a(e callbackManager, final g<o> callback) {
        registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                callback.a((o) result);
            }

            @Override
            public void onCancel() {
                callback.a();
            }

            @Override
            public void onError(FacebookException error) {
                callback.a((i) error);
            }
        });
    }
}
