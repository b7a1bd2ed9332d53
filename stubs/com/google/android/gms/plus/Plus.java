// Stand-in for Play services' Plus (obfuscated members kept): b = API, e = PeopleApi, f = AccountApi. A client with
// this API connects only while standin.SocialAccount has an account; People and Account then answer from it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.a.a.a_2;

import standin.SocialAccount;

public class Plus {
    public static final Api b = new Api(true);
    public static final PeopleApi e = new PeopleApi();
    public static final AccountApi f = new AccountApi();

    public static class PeopleApi {
        /** getCurrentPerson */
        public a_2 a(GoogleApiClient client) {
            return client.isConnected() && SocialAccount.current != null ? new a_2(SocialAccount.current) : null;
        }
    }

    public static class AccountApi {
        /** getAccountName */
        public String a(GoogleApiClient client) {
            return client.isConnected() && SocialAccount.current != null ? SocialAccount.current.email : null;
        }
    }

    public static class PlusOptions {
        /** builder */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            /** build */
            public PlusOptions a() {
                return new PlusOptions();
            }
        }
    }
}
