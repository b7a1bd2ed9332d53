// Stand-in for Play services' GoogleApiClient under its obfuscated name, with its Builder (a_2), ConnectionCallbacks (b_2)
// and OnConnectionFailedListener (c_2); it is a GoogleApiClient, so both spellings reach the same client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class f extends GoogleApiClient {
    f(Builder builder) {
        super(builder);
    }

    /** ConnectionCallbacks: b = onConnected, a_ = onConnectionSuspended */
    public interface b_2 {
        void b(Bundle connectionHint);

        void a_(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        void a(com.google.android.gms.common.b_2 result);
    }

    public static class a_2 extends GoogleApiClient.Builder {
        public a_2(Context context) {
            super(context);
        }

        public a_2 a(final b_2 callback) {
            addConnectionCallbacks(new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    callback.b(connectionHint);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    callback.a_(cause);
                }
            });
            return this;
        }

        public a_2 a(final c_2 listener) {
            addOnConnectionFailedListener(new OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    listener.a((com.google.android.gms.common.b_2) result);
                }
            });
            return this;
        }

        public a_2 a(Api api, Object options) {
            addApi(api, options);
            return this;
        }

        public a_2 a(Scope scope) {
            return this;
        }

        @Override
        public f b() {
            return new f(this);
        }
    }
}
