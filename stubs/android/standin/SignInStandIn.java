/*
 * Stand-in for Google account sign-in (Google Play services), which is not rebuilt here.
 * It gives an ID token for the account named by the system property "signin.account"; the
 * token is the account name itself, which the stub server's tools/token_auth takes as the
 * account's identity. With no account set, sign-in fails and no token is given.
 */
package standin;

public class SignInStandIn {
    private static final String TAG = SignInStandIn.class.getSimpleName();

    /**
     * The ID token of the signed-in account, or null when sign-in fails.
     */
    public static String getIdToken() {
        String account = System.getProperty("signin.account");
        return account == null || account.length() == 0 ? null : account;
    }
}
