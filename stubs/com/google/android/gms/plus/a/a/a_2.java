// Stand-in for Play services' plus Person (obfuscated getters kept), built from the signed-in standin.SocialAccount.
package com.google.android.gms.plus.a.a;

import standin.SocialAccount;

public class a_2 {
    private final SocialAccount account;

    public a_2(SocialAccount account) {
        this.account = account;
    }

    /** getDisplayName */
    public String d() {
        return account.firstName + " " + account.lastName;
    }

    /** getId */
    public String e() {
        return account.id;
    }

    /** getImage */
    public Image f() {
        return new Image();
    }

    /** getName */
    public Name g() {
        return new Name();
    }

    public class Image {
        /** getUrl */
        public String d() {
            return account.pictureUrl;
        }
    }

    public class Name {
        /** getFamilyName */
        public String d() {
            return account.lastName;
        }

        /** getGivenName */
        public String e() {
            return account.firstName;
        }
    }
}
