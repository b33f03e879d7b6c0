/*
 * Runs one Google sign-in through HelperFragment and keeps the profile of the signed-in account.
 * process() builds the client on first use and launches its sign-in intent with request code
 * RC_SIGN_IN. The result comes back to onActivityResult(), which reads the account, fills the
 * cached fields and reports to the PluginCallback. The _inProgress flag is set in process() and
 * cleared in the finally block of onActivityResult(), so a second process() call is dropped while
 * one is outstanding. SignOut() uses the same client and clears every cached field.
 */
package com.alriria.googlesignin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

/**
 * One sign-in attempt. Runs through HelperFragment and stores the resolved
 * account on success.
 */
public class SignIn implements HelperFragment.Request {

    private static final String TAG = "SignIn";
    /**
     * onActivityResult ignores any result whose request code differs, so other results delivered
     * through the helper leave this state untouched.
     */
    private static final int RC_SIGN_IN = 12342;

    /**
     * Passed to requestIdToken when the client is built, so the token returned by GetAuthToken is
     * requested for this id.
     */
    private final String _authId;

    /**
     * These five stay at false and null until a successful result, and SignOut resets them to
     * those values.
     */
    private boolean _isSigned = false;
    private String _name;
    private String _email;
    private String _idToken;
    private String _id;

    private boolean _inProgress;
    /**
     * Built once by ensureClient and reused after that; it stays null while every caller has
     * passed a null host.
     */
    private GoogleSignInClient _googleSignInClient;
    private PluginCallback _cb;
    private HelperFragment helperFragment;

    public SignIn(String authId) {
        _authId = authId;
    }

    public String GetName() { return _name; }
    public String GetEmail() { return _email; }
    public String GetAuthToken() { return _idToken; }
    public String GetId() { return _id; }

    public void SetCallback(PluginCallback cb) { _cb = cb; }
    public boolean IsSigned() { return _isSigned; }

    public void SignOut(Activity host) {
        // If no host was ever given, the client is still null here and the cached fields are left
        // as they were.
        ensureClient(host);
        if (_googleSignInClient == null) {
            Log.e(TAG, "SignOut: client is null"); 
            return;
        }
        // The returned task is not awaited, so the fields below are cleared at once, whatever the
        // outcome of the sign-out.
        _googleSignInClient.signOut();
        _isSigned = false;
        _name = null;
        _email = null;
        _idToken = null;
        _id = null;
    }

    // HelperFragment.Request
    @Override
    public void process(HelperFragment helper) {
        // Guards against a second launch before the first result arrives; the flag is only cleared
        // in onActivityResult's finally block.
        if (_inProgress) return;
        _inProgress = true;
        helperFragment = helper;

        ensureClient(helper.getActivity());
        Intent intent = _googleSignInClient.getSignInIntent();
        startActivityForResult(helperFragment, intent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns before the try, so for a foreign request code neither _inProgress nor the helper
        // request is touched.
        if (requestCode != RC_SIGN_IN) return;

        try {
            Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws ApiException when the intent carries a failure status, so failures
            // take the catch branch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            _isSigned = true;
            _name = account.getDisplayName();
            _email = account.getEmail();
            _idToken = account.getIdToken();
            _id = account.getId();

            Log.d(TAG, "isSuccess");
            Log.d(TAG, "id=" + _id);
            Log.d(TAG, "name=" + _name);
            Log.d(TAG, "email=" + _email);

            if (_cb != null) _cb.onSuccess(0);
        } catch (ApiException e) {
            String msg = e.getMessage();
            // A null or empty message is replaced, so onError always gets non-empty text.
            if (msg == null || msg.isEmpty()) msg = "error";
            Log.e(TAG, e.getStatusCode() + ": Error: " + msg);
            if (_cb != null) _cb.onError(msg);
        } finally {
            // Runs on success, on ApiException and on any other exception. The next process() call
            // is allowed only after this, and the request is handed back to HelperFragment.
            _inProgress = false;
            HelperFragment.finishRequest(this);
        }
    }

    private void ensureClient(Activity host) {
        // Only the first call with a non-null host builds the client; later calls keep it even
        // when the activity differs.
        if (_googleSignInClient != null || host == null) return;
        GoogleSignInOptions gso = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(_authId)
                .build();
        _googleSignInClient = GoogleSignIn.getClient(host, gso);
    }

    // Logs the call and starts the activity only for a non-null intent.
    public static void startActivityForResult(HelperFragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/alriria/googlesignin/HelperFragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
