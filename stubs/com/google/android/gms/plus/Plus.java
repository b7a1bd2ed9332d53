// Stand-in for Play services' Plus: API, PeopleApi and AccountApi. A client with
// this API connects only while standin.SocialAccount has an account; People and Account then answer from it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import standin.SocialAccount;

public class Plus {
    public static final Api API = new Api(true);
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() && SocialAccount.current != null ? new Person(SocialAccount.current) : null;
        }
    }

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() && SocialAccount.current != null ? SocialAccount.current.email : null;
        }
    }

    public static class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
