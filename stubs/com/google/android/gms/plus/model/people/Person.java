// Stand-in for Play services' plus Person, built from the signed-in standin.SocialAccount.
package com.google.android.gms.plus.model.people;

import standin.SocialAccount;

public class Person {
    private final SocialAccount account;

    public Person(SocialAccount account) {
        this.account = account;
    }

    public String getDisplayName() {
        // Built from first and last name with one space; a null part prints as "null".
        return account.firstName + " " + account.lastName;
    }

    public String getId() {
        return account.id;
    }

    public Image getImage() {
        return new Image();
    }

    public Name getName() {
        return new Name();
    }

    public class Image {
        public String getUrl() {
            return account.pictureUrl;
        }
    }

    public class Name {
        public String getFamilyName() {
            return account.lastName;
        }

        public String getGivenName() {
            return account.firstName;
        }
    }
}
