/*
 * Static wrappers over SignIn. CreateSignIn makes an instance, LogIn attaches the callback and
 * hands the instance to HelperFragment.startRequest, and the getters forward to the instance.
 */
package com.alriria.googlesignin;

import android.app.Activity;
import android.util.Log;

/**
 * Public static API.
 */
public class SignInHelper {

    private static final String TAG = "SignIn";

    public static SignIn CreateSignIn(String authId) {
        return new SignIn(authId);
    }

    public static void LogIn(SignIn signIn, Activity activity, final PluginCallback cb) {
        // Set before starting, so both the later result and an immediate failure reach the same
        // callback.
        signIn.SetCallback(cb);
        boolean started = HelperFragment.startRequest(activity, signIn);
        if (started) {
            Log.d(TAG, "Started");
        } else {
            Log.e(TAG, "request not started");
            // A request that fails to start is reported through the same onError path as a failed
            // sign-in.
            if (cb != null) cb.onError("request not started");
        }
    }

    public static void SignOut(SignIn signIn, Activity context) {
        signIn.SignOut(context);
    }

    public static String GetName(SignIn s) { return s.GetName(); }
    public static String GetEmail(SignIn s) { return s.GetEmail(); }
    public static String GetId(SignIn s) { return s.GetId(); }
    public static String GetAuthToken(SignIn s) { return s.GetAuthToken(); }
}
