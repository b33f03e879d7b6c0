/*
 * Asks Google Play Age Signals for the user's age status and forwards the answer to one
 * VerifierCallbackListener as four plain values. checkAge is asynchronous: the answer arrives
 * later in a success or failure listener. Both paths, and a null context, end in notifyUnity.
 * Nullable Integer fields are flattened to ints with sentinel values, so the listener never
 * receives null numbers.
 */
package com.evlarix.ageverifier;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class Verifier {
    public static final int USER_STATUS_ERROR = -1;
    /**
     * Equal to USER_STATUS_ERROR, so the two are told apart only by which argument they fill.
     */
    public static final int AGE_VALUE_NULL = -1;

    private static final String TAG = "AgeVerifier";
    /**
     * Read when the result arrives, not when checkAge is called. A listener set after checkAge but
     * before the answer still receives it.
     */
    private VerifierCallbackListener verifierCallbackListener;

    public void setVerifierCallbackListener(VerifierCallbackListener verifierCallbackListener) {
        this.verifierCallbackListener = verifierCallbackListener;
    }

    public static final int USER_STATUS_VERIFIED = 0;
    public static final int USER_STATUS_SUPERVISED = 1;
    public static final int USER_STATUS_SUPERVISED_APPROVAL_PENDING = 2;
    public static final int USER_STATUS_SUPERVISED_APPROVAL_DENIED = 3;
    public static final int USER_STATUS_UNKNOWN = 4;
    public static final int USER_STATUS_DECLARED = 5;
    /**
     * The raw userStatus is passed through unchanged. Of these codes, only 6 is produced here, for
     * a response without a status.
     */
    public static final int USER_STATUS_NULL = 6;

    public void checkAge(Context context) {
        if (context == null) {
            Log.e(TAG, "checkAge: context is null");
            notifyUnity(USER_STATUS_ERROR, "Context is null", AGE_VALUE_NULL, AGE_VALUE_NULL);
            return;
        }

        Log.i(TAG, "checkAge: requesting age signals from Google Play");
        // Uses the application context, so the pending task holds no reference to the caller's
        // activity.
        AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(context.getApplicationContext());

        ageSignalsManager
                .checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                    @Override
                    public void onSuccess(AgeSignalsResult ageSignalsResult) {
                        Integer rawUserStatus = ageSignalsResult.userStatus();
                        Integer rawAgeLower = ageSignalsResult.ageLower();
                        Integer rawAgeUpper = ageSignalsResult.ageUpper();
                        String installId = ageSignalsResult.installId();

                        Log.i(TAG, "checkAge: Google Age Signals response userStatus=" + rawUserStatus
                                + " ageLower=" + rawAgeLower
                                + " ageUpper=" + rawAgeUpper
                                + " installId=" + installId
                                + " mostRecentApprovalDate=" + ageSignalsResult.mostRecentApprovalDate());

                        // Example: userStatus null, ageLower 13, ageUpper null become (6, 13, -1).
                        int userStatus = rawUserStatus != null ? rawUserStatus.intValue() : USER_STATUS_NULL;
                        int ageLower = rawAgeLower != null ? rawAgeLower.intValue() : AGE_VALUE_NULL;
                        int ageUpper = rawAgeUpper != null ? rawAgeUpper.intValue() : AGE_VALUE_NULL;

                        Log.i(TAG, "checkAge: mapped for Unity status=" + userStatus
                                + " ageLower=" + ageLower
                                + " ageUpper=" + ageUpper
                                + " installId=" + safeString(installId));

                        // On success the second argument is the install id, with null mapped to an
                        // empty string. On the error paths it carries the error text instead, and
                        // userStatus -1 marks which case it is.
                        notifyUnity(userStatus, safeString(installId), ageLower, ageUpper);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Falls back to a fixed text when the exception or its message is null, so
                        // the listener never gets a null message.
                        String message = e != null && e.getMessage() != null
                                ? e.getMessage()
                                : "Age signals check failed";
                        Log.e(TAG, "checkAge: Google Age Signals failed: " + message, e);
                        notifyUnity(USER_STATUS_ERROR, message, AGE_VALUE_NULL, AGE_VALUE_NULL);
                    }
                });
    }

    private String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * The installId parameter also carries error text, as the warning's "message=" label reflects.
     */
    private void notifyUnity(int userStatus, String installId, int ageLower, int ageUpper) {
        if (verifierCallbackListener != null) {
            verifierCallbackListener.onDataReceived(userStatus, installId, ageLower, ageUpper);
        } else {
            Log.w(TAG, "notifyUnity: callback listener is null, dropping result status=" + userStatus
                    + " message=" + installId
                    + " minValue=" + ageLower
                    + " maxValue=" + ageUpper);
        }
    }
}
