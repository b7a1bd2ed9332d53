// Stand-in for Play services' Api: names an API a GoogleApiClient is built with; signIn marks the ones that need an account.
package com.google.android.gms.common.api;

public class Api {
    public final boolean signIn;

    public Api(boolean signIn) {
        this.signIn = signIn;
    }
}
