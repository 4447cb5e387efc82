/*
 * Handles a successful Google sign-in on the main activity. It shows a long toast, then saves the
 * account through GoogleDriveSync.saveAccount. The email becomes the account name with type
 * "com.google", and both values are null when the email is missing. Only after saving does it call
 * GoogleDriveBackupService.startBackupIfNeeded, with true for both flags.
 */
package app.evverex.ui;

import android.accounts.Account;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.GoogleDriveBackupService;
import com.selrovio.evverex_impl.MainAct;

import com.google.android.gms.tasks.OnSuccessListener;

public final class LoginCallback implements OnSuccessListener<GoogleSignInAccount>{
	public final MainAct activity;
	
	public LoginCallback(MainAct activity){
		this.activity=activity;
	}
	
	@Override public void onSuccess(GoogleSignInAccount result){
		GoogleSignInAccount account = (GoogleSignInAccount) result;
		MainAct a = this.activity;
		Toast.makeText(a, a.getString(R.string.gdu_login) + "\n" + a.getString(R.string.gdu_t_pleasewait), Toast.LENGTH_LONG).show();
		String email = account.getEmail();
		// The name and type come from an Account built from account.getEmail().
		String account_name = email == null ? null : new Account(email, "com.google").name;
		String email2 = account.getEmail();
		String account_type = email2 != null ? new Account(email2, "com.google").type : null;
		GoogleDriveSync.logDebug("login:" + account_name + ":" + account_type);
		GoogleDriveSync.saveAccount(a, account_name, account_type);
		GoogleDriveBackupService.startBackupIfNeeded(a, true, true);
	}

}
