package stubs;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for Google Sign-In and for Google Play services' token service, which a test host
 * lacks: the sign-in screen's answer is one account (signInResult, handed back to the app's
 * startActivityForResult), and the OAuth token step (GoogleAccountCredential.getToken, where
 * the Drive client asks for its token) answers TOKEN for the selected account, which DriveServer
 * accepts. Installed as a Robolectric shadow: @Config(shadows = SignInStandIn.class).
 */
@Implements(GoogleAccountCredential.class)
public class SignInStandIn {
    public static final String ACCOUNT = "tester@example.com";
    public static final String TOKEN = "stand-in-token";

    @RealObject
    private GoogleAccountCredential real;

    @Implementation
    public String getToken() {
        if (real.getSelectedAccount() == null) throw new IllegalArgumentException("Account cannot be null");
        return TOKEN;
    }

    /** The result intent of the sign-in screen after the user picked the one account. */
    public static Intent signInResult() {
        return new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account(ACCOUNT, "com.google")));
    }
}
