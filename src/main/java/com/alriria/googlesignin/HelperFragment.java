/*
 * Headless fragment that runs one HelperFragment.Request at a time on the game's activity.
 * startRequest adds the fragment to the activity when it is not there yet and hands the request
 * to process() once the fragment is created; results started from the fragment come back to
 * onActivityResult and go to the pending request. The request stays pending until it calls
 * finishRequest, and startRequest refuses a new one until then.
 */
package com.alriria.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the activity results of a {@link Request}.
 */
public class HelperFragment extends Fragment {

    private static final String FRAGMENT_TAG = "com.alriria.googlesignin.HelperFragment";

    public interface Request {
        void process(HelperFragment helper);
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static Request sPending;

    public static boolean startRequest(Activity activity, Request request) {
        if (activity == null || sPending != null) return false;
        sPending = request;
        FragmentManager fm = activity.getFragmentManager();
        HelperFragment helper = (HelperFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (helper == null) {
            // The commit runs on the next turn of the main looper, and onCreate then processes
            // the request.
            fm.beginTransaction().add(new HelperFragment(), FRAGMENT_TAG).commit();
        } else {
            request.process(helper);
        }
        return true;
    }

    public static void finishRequest(Request request) {
        if (sPending == request) sPending = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sPending != null) sPending.process(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sPending != null) sPending.onActivityResult(requestCode, resultCode, data);
    }
}
