// Stand-in for Play services' GoogleApiClient. connect() reports back on the main thread:
// onConnected, or onConnectionFailed when a sign-in API (Plus) was added and no account is signed in (standin.SocialAccount).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import standin.SocialAccount;

public class GoogleApiClient {
    private final Context context;
    private final boolean signIn;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting, connected;

    protected GoogleApiClient(Builder builder) {
        context = builder.context;
        signIn = builder.signIn;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                if (signIn && SocialAccount.current == null) {
                    for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(new ConnectionResult());
                } else {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls it, while the real client does when its link to Play services is
         * lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        final Context context;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        boolean signIn;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            signIn |= api.signIn;
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return addApi(api);
        }

        /**
         * The scope is ignored, while the real client asks for it at sign-in. Here only addApi's
         * signIn flag decides whether connect can fail.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * This builds a client even when no API was added, while the real builder rejects that.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
