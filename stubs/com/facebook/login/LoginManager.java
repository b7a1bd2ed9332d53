// Stand-in for Facebook's LoginManager (a() = getInstance, a(Activity, Collection) = logInWithReadPermissions,
// b() = logOut). A login answers on the main thread to the last registered callback: onSuccess with the token of
// standin.SocialAccount's account, or onCancel when no account is signed in.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.a_2;
import com.facebook.e;

import java.util.Collection;

import standin.SocialAccount;

public class LoginManager {
    private static final m INSTANCE = new m();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager a() {
        return INSTANCE;
    }

    public void registerCallback(e callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void a(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (SocialAccount.current == null) {
                    callback.onCancel();
                } else {
                    a_2.setCurrentAccessToken(new a_2(SocialAccount.current));
                    callback.onSuccess(new o(a_2.a()));
                }
            }
        });
    }

    public void b() {
        a_2.setCurrentAccessToken(null);
    }
}
