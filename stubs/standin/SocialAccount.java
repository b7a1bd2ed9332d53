// Not a library: the one account the Google+ and Facebook sign-in stand-ins treat as signed in. None by default, so
// they answer "not connected" / "cancelled"; a run or test hands them one with SocialAccount.signIn(...).
package standin;

public final class SocialAccount {
    public static SocialAccount current;

    public final String id, firstName, lastName, email, pictureUrl;

    private SocialAccount(String id, String firstName, String lastName, String email, String pictureUrl) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public static void signIn(String id, String firstName, String lastName, String email, String pictureUrl) {
        current = new SocialAccount(id, firstName, lastName, email, pictureUrl);
    }
}
